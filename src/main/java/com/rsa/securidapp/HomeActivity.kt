package com.rsa.securidapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import base.BaseViewModel
import lh.AnalyticsTracker

/** The host: one NavHostFragment on the mobile_navigation graph, starting at the home router. */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsTracker.enabled = BaseViewModel.settings(this).getBoolean(BaseViewModel.KEY_COLLECT_USAGE, false)
        setContentView(R.layout.activity_home)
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
