package lh

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavOptions

/**
 * Navigates by action id, or to a destination of the graph, and does nothing when the action does
 * not start at the current screen.
 */
fun navigate(nav: NavController, @IdRes actionId: Int, args: Bundle? = null, options: NavOptions? = null) {
    if (nav.currentDestination?.getAction(actionId) != null || nav.graph.findNode(actionId) != null) {
        nav.navigate(actionId, args, options)
    }
}

fun NavController.navigateSafely(@IdRes actionId: Int) = navigate(this, actionId)
