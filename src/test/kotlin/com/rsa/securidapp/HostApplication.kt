package com.rsa.securidapp

import android.app.Application
import android.content.pm.ProviderInfo
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.TestLifecycleApplication
import protection.ProtectionRuntime
import security.ThreatCallbackHandler
import java.lang.reflect.Method

/**
 * The app's process under Robolectric (robolectric.properties), one per test. Android creates the
 * manifest's providers when the process starts and Robolectric does not: this starts the
 * code-protection runtime's stand-in, and WorkManager (whose initializer is such a provider) with
 * its test driver. Findings of an earlier test's process are forgotten.
 */
class HostApplication : Application(), TestLifecycleApplication {
    override fun onCreate() {
        super.onCreate()
        ThreatCallbackHandler.reset()
        ProtectionRuntime().attachInfo(this, ProviderInfo().apply { authority = "$packageName.protection" })
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) = WorkManagerTestInitHelper.closeWorkDatabase()
}
