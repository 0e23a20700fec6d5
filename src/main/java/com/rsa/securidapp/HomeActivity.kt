package com.rsa.securidapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import base.BaseViewModel
import com.rsa.securidapp.utils.UpdateFCMTokenWorker
import lh.AnalyticsTracker

/** The host: one NavHostFragment on the mobile_navigation graph, starting at the home router. */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsTracker.enabled = BaseViewModel.settings(this).getBoolean(BaseViewModel.KEY_COLLECT_USAGE, false)
        setContentView(R.layout.activity_home)
        UpdateFCMTokenWorker.schedule(this)
    }
}
