package com.rsa.securidapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import base.BaseViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rsa.securidapp.utils.UpdateFCMTokenWorker
import lh.AnalyticsTracker
import migrating.MigrationViewModel
import uh.AboutViewModel

/**
 * The host: one NavHostFragment on the mobile_navigation graph, starting at the home router. On
 * the token home and on More opened from it, a bottom bar switches between the two.
 */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        AboutViewModel.applySettings(this)
        super.onCreate(savedInstanceState)
        val settings = BaseViewModel.settings(this)
        AnalyticsTracker.enabled = settings.getBoolean(BaseViewModel.KEY_COLLECT_USAGE, false)
        setContentView(R.layout.activity_home)
        UpdateFCMTokenWorker.schedule(this)
        val nav = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // The older app hands its user over by opening this app with the migration secret; once the
        // licence is accepted, the migration screen takes over from the router.
        val secret = intent.getStringExtra(MigrationViewModel.EXTRA_MIGRATION_SECRET)
        if (savedInstanceState == null && secret != null && settings.getBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, false)) {
            MigrationViewModel.secret = secret
            nav.navigate(R.id.migrationFragment, null, NavOptions.Builder().setPopUpTo(R.id.navigation_home, true).build())
        }
        val bar = findViewById<BottomNavigationView>(R.id.nav_view)!!
        bar.setOnItemSelectedListener { item ->
            if (nav.currentDestination?.id != item.itemId) {
                nav.navigate(item.itemId, null, NavOptions.Builder().setPopUpTo(R.id.navigation_token_home, false).setLaunchSingleTop(true).build())
            }
            true
        }
        nav.addOnDestinationChangedListener { _, destination, args ->
            bar.isVisible = destination.id == R.id.navigation_token_home ||
                destination.id == R.id.navigation_more && args?.getBoolean("moreScreen") != true
            bar.menu.findItem(destination.id)?.isChecked = true
        }
        if (savedInstanceState == null) takeTokenLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeTokenLink(intent)
    }

    /** A token link the app was opened with waits for the token home, which imports it. */
    private fun takeTokenLink(intent: Intent?) {
        intent?.dataString?.let { tokens.HomeViewModel.openedLink = it }
    }
}
