/*
 * Runs a background job every seven days, but only while a network connection is available. The
 * job fetches the current Firebase Cloud Messaging token, saves it to SecureStore and passes it to
 * TokenRepository to update the authenticators. schedule enqueues one periodic request under a
 * fixed unique name. doWork only starts the asynchronous token fetch and then returns success at
 * once, so the fetch result never changes the work result.
 */
package com.rsa.securidapp.utils

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.messaging.FirebaseMessaging
import com.selrifen.annotation.FunctionGroup
import data.SecureStore
import data.TokenRepository
import lh.AnalyticsTracker
import lh.DebugLogger
import push.FirebaseInitializer
import java.util.concurrent.TimeUnit

@FunctionGroup(name = "obfuscation")
class UpdateFCMTokenWorker(appContext: Context, workerParams: WorkerParameters) :
        Worker(appContext, workerParams) {

    private var tokenRepository = TokenRepository.INSTANCE

    override fun doWork(): Result {

        DebugLogger.debug(tag, "Refresh FCM Token")

        // Firebase is set up first because FirebaseMessaging.getInstance needs an initialized
        // default app.
        FirebaseInitializer.initialize(applicationContext) // Init FCM Messaging

        // This listener runs after doWork has already returned. A failed task or a null token is
        // simply dropped, and the next attempt comes with the next period.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                DebugLogger.debug(tag, "Got FCM Token, Updating Authenticators")
                val token = task.result

                if (token != null) {

                    // Save FCM Token to SecureStore
                    SecureStore.getInstance().updateToken(token)

                    AnalyticsTracker.trackEvent("EVENT_DEVICE_SECURID_OTP_CREDENTIAL_UPDATE_SUCCESS", tag)
                    tokenRepository.updateAuthenticators(applicationContext, token)

                    DebugLogger.debug(tag, "Updated Authenticators")
                }
            }
        }
        return Result.success()
    }

    companion object {
        private val tag = UpdateFCMTokenWorker::class.java.name

        private val WORK_NAME = "update-fcm-token-work"
        private val REPEAT_INTERVAL = 7L
        private val REPEAT_INTERVAL_UNIT = TimeUnit.DAYS

        fun schedule(context: Context) {
            DebugLogger.debug(tag, "Schedule FCM Token Updater Task")
            val networkRequirement = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build()
            val workBuilder = PeriodicWorkRequest.Builder(
                    UpdateFCMTokenWorker::class.java,
                    REPEAT_INTERVAL,
                    REPEAT_INTERVAL_UNIT
            ).setConstraints(networkRequirement).build()

            // With KEEP, an already enqueued request under WORK_NAME is left in place, so calling
            // schedule on every start does not restart the seven-day interval.
            WorkManager.getInstance(context)?.enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    workBuilder
            )
        }
    }
}
