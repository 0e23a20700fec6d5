/*
 * Checks that the periodic push-token refresh replaces the token stored for every registered
 * account. Setup registers two users, each in its own tenant on a local CloudServer, with
 * "old-token" as the push token. The test starts HomeActivity, which must enqueue the unique work.
 * WorkManager's test driver then marks the work's constraints and period delay as met, and the
 * test polls the main looper until SecureStore holds a new token that the server has recorded for
 * both accounts.
 */
package com.rsa.securidapp.utils

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import cloudstub.CloudServer
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.SdkFixture
import com.rsa.mfasecuridlib.model.MfaStatus
import com.rsa.securidapp.HomeActivity
import data.SecureStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The push-token refresh, scheduled by the host activity and run by WorkManager's test driver. */
@RunWith(RobolectricTestRunner::class)
class UpdateFCMTokenWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: CloudServer

    @Before
    fun setUp() {
        // Resetting the SDK first means the two accounts registered below are the only ones, which
        // the size check of 2 in the test depends on.
        SdkFixture.reset()
        server = CloudServer.start(0)
        for (uid in listOf("user-1", "user-2")) {
            server.addTenant("tenant-$uid", true, true, 0)
            server.addUser(uid, "$uid@demo.example", "tenant-$uid")
            val code = server.addRegistrationCode(uid, "1234", 60_000)
            // Registering with "old-token" gives a known starting value, so the test can tell a
            // refreshed token from the original one.
            assertEquals(MfaStatus.SUCCESS, MfaCloud.registerWithCode(context, server.url(), code, "1234", "old-token", null).get().status)
        }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun everyAccountGetsTheNewPushToken() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // single() throws if the activity enqueued nothing under this unique name, or more than
        // one entry.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("update-fcm-token-work").get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Periodic work only runs once both its constraints and its period delay are marked met,
        // so neither call can be dropped.
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)

        val accounts = MfaSecurID.getInstance(context).authenticators
        assertEquals(2, accounts.size)
        // A lambda, so each call asks the server afresh instead of reusing the first answer.
        val sent = { accounts.map { server.pushToken(it.uniqueId) } }
        // The loop makes up to 500 passes with a 20 ms sleep, about 10 s. It stops early only when
        // the stored token is set and every account's server-side token equals it. If that never
        // happens the loop just ends, and the assertions below fail.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (SecureStore.getInstance().token != null && sent().all { it == SecureStore.getInstance().token }) break
            Thread.sleep(20)
        }
        val token = SecureStore.getInstance().token
        assertNotEquals(null, token)
        assertNotEquals("old-token", token)
        assertEquals(listOf(token, token), sent())
    }
}
