/*
 * Exercises sign-in requests and FIDO prompts on a minimal BaseAuthFragment hosted in
 * HomeActivity, against a local CloudServer. setUp drops the shared plain database and starts the
 * server with one tenant and user. register() waits for a Firebase token and registers through
 * MfaCloud, and open() sets up the activity and adds the screen, in that order. Server-raised
 * challenges show up as dialogs in the screen's child fragment manager, found by tag. Tests press
 * their buttons and poll with waitFor until the server reports the expected status. The FIDO tests
 * answer BiometricPrompt through Robolectric's shadow, or call FidoBleTransport after asking
 * HomeViewModel to start BLE.
 */
package com.rsa.securidapp.view.ui.base

import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ble.FidoBleTransport
import cloudstub.CloudServer
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.authenticator.Authenticator
import com.rsa.mfasecuridlib.authenticator.request.UpdateAuthMethodsRequest
import com.rsa.mfasecuridlib.authenticator.request.specification.FidoKeyAuthMethodSpecification
import com.rsa.mfasecuridlib.callback.AuthChallengesCallback
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain
import com.rsa.mfasecuridlib.model.AuthChallenge
import com.rsa.securidapp.HomeActivity
import nh.FidoBleAction
import nh.HomeViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Sign-in requests and FIDO requests on a signed-in screen, from the stand-in server and transport. */
@RunWith(RobolectricTestRunner::class)
class SignInRequestTest {
    /**
     * An empty View and no-op hooks, so any dialogs or server calls the tests observe are not made
     * by this subclass.
     */
    class Screen : BaseAuthFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(inflater.context)
        override fun respondAuthChallenge(approve: Boolean) {}
        override fun resetChallengeState() {}
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: CloudServer
    /**
     * Built when the test class is created but only set up in open(), so register() can run before
     * the activity exists.
     */
    private val controller = Robolectric.buildActivity(HomeActivity::class.java)
    private val activity get() = controller.get()
    private lateinit var screen: Screen

    @Before
    fun setUp() {
        // Closing and clearing the shared instance means no test reuses a database the previous
        // test left open.
        MfaDatabasePlain.instance?.close()
        MfaDatabasePlain.instance = null
        server = CloudServer.start(0)
        server.addTenant("demo", true, true, 0)
        server.addUser(UID, "user@demo.example", "demo")
        // Firebase must be initialised before register() asks FirebaseMessaging for a token.
        FirebaseApp.initializeApp(context)
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun register(uid: String) {
        val token = FirebaseMessaging.getInstance().token
        // Reading the result of an unfinished Task throws, so this waits for completion first.
        // waitFor idles the main looper between checks.
        waitFor { token.isComplete }
        val code = server.addRegistrationCode(uid, null, 60_000)
        assertEquals(0, MfaCloud.registerWithCode(context, server.url(), code, null, token.result, null).get().status)
    }

    private fun open() {
        controller.setup()
        screen = Screen()
        // commitNow attaches the screen synchronously, so its childFragmentManager is ready before
        // any challenge arrives.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 200 tries with a 50 ms sleep, about 10 s. When time runs out it fails the test
        // instead of returning.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * Returns null when the tag is missing, is not a DialogFragment, or has no androidx
     * AlertDialog. Callers can therefore poll for a dialog to appear with a null check.
     */
    private fun dialog(tag: String) = (screen.childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog as? AlertDialog

    private fun press(tag: String, button: Int) {
        dialog(tag)!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The server raises a request; the screen shows it. */
    private fun signIn(): String {
        // The returned id is what challengeStatus is later queried with.
        val id = server.raiseChallenge(UID, "Mail")
        waitFor { dialog("sign_dialog") != null }
        return id
    }

    private fun answered(id: String, status: String) = waitFor {
        // Both conditions are needed: the server status alone could be reached while the progress
        // dialog is still up, and the next step would then race with it.
        server.challengeStatus(id) == status && screen.childFragmentManager.findFragmentByTag("auth_progress_dialog_tag") == null
    }

    @Test
    fun approveAndDenyReachTheServer() {
        register(UID)
        open()
        val approved = signIn()
        press("sign_dialog", BUTTON_POSITIVE)
        answered(approved, "APPROVED")
        // The approved request's dialog has closed, so the second signIn waits for a new one.
        assertNull(dialog("sign_dialog"))

        val denied = signIn()
        press("sign_dialog", BUTTON_NEGATIVE)
        answered(denied, "DENIED")
    }

    @Test
    fun outcomeDialogs() {
        register(UID)
        open()
        val id = signIn()
        val pending = ArrayList<AuthChallenge>()
        // The challenge is answered with DENY directly through MfaCloud, before the on-screen
        // approve is pressed. The approval then reaches a request that is already answered, which
        // should show time_out_dialog while the server keeps DENIED.
        MfaCloud.getAuthChallenges(context, UID, object : AuthChallengesCallback {
            override fun onError(code: Int) {}
            override fun onSuccess(list: List<AuthChallenge>) {
                pending.addAll(list)
            }
        }).get()
        // The callback may arrive off the main thread after get() returns, so the list is polled
        // rather than read at once.
        waitFor { pending.isNotEmpty() }
        MfaCloud.respondToAuthChallenge(context, pending[0], MfaCloud.DENY, null).get()
        press("sign_dialog", BUTTON_POSITIVE)
        waitFor { dialog("time_out_dialog") != null }
        assertEquals("DENIED", server.challengeStatus(id))
        press("time_out_dialog", BUTTON_POSITIVE)

        signIn()
        // The server is stopped before approving, so the response cannot be delivered and
        // network_dialog is expected.
        server.stop()
        press("sign_dialog", BUTTON_POSITIVE)
        waitFor { dialog("network_dialog") != null }
    }

    private fun fidoSignIn(): String {
        register(UID)
        val account = MfaSecurID.getInstance(context).authenticators[0]
        // Adding a FIDO key method to the first account before the screen opens makes approval
        // lead to a biometric prompt, which fidoSignIn waits for.
        MfaCloud.updateAuthenticator(context, account, UpdateAuthMethodsRequest(FidoKeyAuthMethodSpecification()), null).get()
        open()
        val id = signIn()
        press("sign_dialog", BUTTON_POSITIVE)
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        return id
    }

    @Test
    fun thirdWrongFingerprintDenies() {
        val id = fidoSignIn()
        // Two failed fingerprints leave the request PENDING each time; only the third one below
        // moves it to DENIED.
        repeat(2) {
            ShadowBiometricPrompt.failCurrentSessionOnce()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("PENDING", server.challengeStatus(id))
        }
        ShadowBiometricPrompt.failCurrentSessionOnce()
        answered(id, "DENIED")
    }

    @Test
    fun fingerprintApprovesFidoRequest() {
        val id = fidoSignIn()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        answered(id, "APPROVED")
        assertNull(dialog("time_out_dialog"))
    }

    private fun listen() {
        open()
        // Asks for BLE START after the screen is open. The FIDO tests then expect FidoBleTransport
        // calls to raise dialogs on this screen.
        ViewModelProvider(activity)[HomeViewModel::class.java].requestBleAction(FidoBleAction.START)
    }

    @Test
    fun fidoSignInWithTheChosenAccount() {
        server.addTenant("other", true, true, 0)
        server.addUser("user-2", "two@other.example", "other")
        register(UID)
        register("user-2")
        listen()
        val accounts: List<Authenticator> = MfaSecurID.getInstance(context).authenticators
        val answer = FidoBleTransport.getAssertion(accounts)
        // The transport call returns an answer object at once; idling lets its dialog appear, and
        // the object is only checked after a button press.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = dialog("fido_register_dialog")!!
        // Items follow the authenticators order and are labelled "email - uid", so index 1 is the
        // second registered user.
        assertEquals("two@other.example - user-2", dialog.listView.adapter.getItem(1))
        // Selecting the second item before pressing positive must yield that same Authenticator
        // instance, which assertSame checks.
        dialog.listView.performItemClick(null, 1, 1)
        press("fido_register_dialog", BUTTON_POSITIVE)
        assertEquals(true, answer.allowed)
        assertSame(accounts[1], answer.authenticator)
    }

    @Test
    fun fidoRequestDenied() {
        listen()
        // No account is registered here; denying the create request alone should report allowed as
        // false.
        val answer = FidoBleTransport.makeCredential("example.com", "Example", "u1", "User One")
        shadowOf(Looper.getMainLooper()).idle()
        press("fido_register_dialog", BUTTON_NEGATIVE)
        assertEquals(false, answer.allowed)
    }

    @Test
    fun resetRequestAsksFirst() {
        listen()
        // Each reset call returns its own result. The first is cancelled and the second confirmed,
        // so both outcomes are checked in one test.
        val cancelled = FidoBleTransport.reset()
        shadowOf(Looper.getMainLooper()).idle()
        press("reset_fido_authenticator_dialog", BUTTON_NEGATIVE)
        assertEquals(false, cancelled.reset)
        val reset = FidoBleTransport.reset()
        shadowOf(Looper.getMainLooper()).idle()
        press("reset_fido_authenticator_dialog", BUTTON_POSITIVE)
        assertEquals(true, reset.reset)
    }

    companion object {
        const val UID = "user-1"
    }
}
