package l2

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat

object ViewUtils {
    /** Dark status-bar icons on a light theme, light ones on a dark theme. */
    fun setLightStatusBar(view: View, dark: Boolean) {
        @Suppress("DEPRECATION")
        ViewCompat.getWindowInsetsController(view)?.isAppearanceLightStatusBars = !dark
    }

    /** Lets accessibility services reach the text's link spans. */
    fun refreshLinks(view: TextView?) {
        view?.let { ViewCompat.enableAccessibleClickableSpanSupport(it) }
    }
}
