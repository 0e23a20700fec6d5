package com.rsa.securidapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import base.BaseViewModel
import com.rsa.securidapp.utils.UpdateFCMTokenWorker
import lh.AnalyticsTracker
import migrating.MigrationViewModel

/** The host: one NavHostFragment on the mobile_navigation graph, starting at the home router. */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = BaseViewModel.settings(this)
        AnalyticsTracker.enabled = settings.getBoolean(BaseViewModel.KEY_COLLECT_USAGE, false)
        setContentView(R.layout.activity_home)
        UpdateFCMTokenWorker.schedule(this)
        // The older app hands its user over by opening this app with the migration secret; once the
        // licence is accepted, the migration screen takes over from the router.
        val secret = intent.getStringExtra(MigrationViewModel.EXTRA_MIGRATION_SECRET)
        if (savedInstanceState == null && secret != null && settings.getBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, false)) {
            MigrationViewModel.secret = secret
            (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
                .navigate(R.id.migrationFragment, null, NavOptions.Builder().setPopUpTo(R.id.navigation_home, true).build())
        }
    }
}
