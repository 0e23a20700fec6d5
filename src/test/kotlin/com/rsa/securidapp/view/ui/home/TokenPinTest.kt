/*
 * Drives the token home of HomeActivity under Robolectric to check how the one account's code is
 * hidden behind a PIN. Each test seeds that account, a user row and a PIN policy straight into the
 * SDK database, then starts the screen, taps the code and answers the dialogs and biometric
 * prompts in turn. Dialogs are found by fragment tag, and every click is followed by settle so the
 * looper runs the UI's reaction before the next step. Outcomes are checked twice: on screen
 * through the code row, and in the SDK through opens, which asks for a protection token with a
 * given PIN.
 */
package com.rsa.securidapp.view.ui.home

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import base.BaseViewModel
import com.rsa.mfasecuridlib.SdkFixture
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod
import com.rsa.mfasecuridlib.exception.MfaException
import com.rsa.mfasecuridlib.internal.OtpAuthProtection
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain
import com.rsa.securidapp.HomeActivity
import com.rsa.securidapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration

/**
 * PIN protection of the codes on the token home, for an account whose policy asks for a PIN: the
 * SDK's protection, the device's biometric prompt and screen lock as Robolectric drives them.
 */
@RunWith(RobolectricTestRunner::class)
class TokenPinTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var account: MfaAuthenticator
    /**
     * The code the row should show once revealed, read from the SDK before any screen starts, so
     * tests can compare the on-screen text with it.
     */
    private lateinit var code: String
    private lateinit var controller: ActivityController<HomeActivity>
    /**
     * Only valid after start has assigned controller.
     */
    private val activity get() = controller.get()
    /**
     * Set by start to the fragment that the nav host shows first.
     */
    private lateinit var home: TokenHomeFragment

    @Before
    fun setUp() {
        SdkFixture.reset()
        // commit writes synchronously, so both values are stored before any activity reads the
        // settings.
        BaseViewModel.settings(context).edit().putBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, true)
            .putBoolean(BaseViewModel.KEY_COLLECT_USAGE, false).commit()
        // The one account of every test; id, the user row and the policy are all keyed to it.
        account = SdkFixture.add(SdkFixture.ctf("000000000001", SdkFixture.RFC_SEED, Int.MAX_VALUE, 6, 0, 0, "", null), null)
        code = account.getAuthMethod(OtpAuthMethod::class.java).getOtp(null, null).code
        // Gives the account a user, inserted by raw SQL under the same authenticator id.
        sql("INSERT INTO user (authenticator_id, tenant_id, user_id, email) VALUES ($id, 0, 'user-1', 'user@demo.example')")
        // The default policy asks for 4 digits, which PIN matches; tests that need another length
        // call policy again.
        policy(4)
    }

    /** A live screen would keep observing the app-wide sign-in pushes of later tests. */
    @After
    fun tearDown() {
        // Every test calls start, so controller is set by the time this runs.
        controller.pause().stop().destroy()
    }

    /**
     * The authenticator id used as the key in the raw SQL below.
     */
    private val id get() = (account as OtpAuthProtection).authenticatorId

    /**
     * Runs the statements in order on the plain database's writable connection; the !! throws if
     * no database instance is open.
     */
    private fun sql(vararg statements: String) =
        statements.forEach { MfaDatabasePlain.instance!!.openHelper.writableDatabase.execSQL(it) }

    /** The account's server asks for a PIN of [length] digits. */
    private fun policy(length: Int) = sql(
        "DELETE FROM pin_policy WHERE authenticator_id = $id",
        "INSERT INTO pin_policy (authenticator_id, pin_required, pin_min_length, pending_disablement, pending_enablement," +
            " policy_sync_expiration) VALUES ($id, 1, $length, 0, 0, 0)"
    )

    /**
     * Sets PIN as the protection through the SDK, bypassing the UI, so the screen starts in the
     * enter-PIN state.
     */
    private fun protect() = MfaAuthenticator.addOtpAuthProtection(PIN.toByteArray(), context)

    /**
     * With the shadow BiometricManager unable to authenticate, a tap goes straight to the PIN
     * dialog with no prompt.
     */
    private fun noBiometrics() =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

    /**
     * True when the SDK hands out a token for pin; a refused PIN can also throw MfaException, as
     * the lock-out test expects.
     */
    private fun opens(pin: String) = MfaAuthenticator.getOtpAuthProtectionToken(pin.toByteArray(), null, context) != null

    private fun start() {
        // setup takes the activity through create, start and resume before the fragments are
        // looked up.
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        home = host.childFragmentManager.primaryNavigationFragment as TokenHomeFragment
    }

    /**
     * Runs the main-looper tasks due within the next 20 ms of shadow time, which covers the UI's
     * posted reactions.
     */
    private fun settle() = looper.idleFor(Duration.ofMillis(20))

    /**
     * Each test has one account, so the first child of the list is its row.
     */
    private fun row() = home.binding.tokenListView.getChildAt(0)

    /**
     * Holds either the code or a placeholder such as view_code or enter_pin while it is hidden.
     */
    private fun shownCode() = row().findViewById<TextView>(R.id.tvTokenCode)!!.text.toString()

    private fun tapCode() {
        row().findViewById<View>(R.id.tvTokenCode)!!.performClick()
        settle()
    }

    /** Waits for [condition]: the SDK's prompt answers on a worker thread. */
    private fun <T> await(what: String, condition: () -> T?): T {
        // Up to 300 tries of 10 ms sleep plus a 20 ms settle, about 3 s of wall time, returning
        // the first non-null result.
        repeat(300) {
            condition()?.let { return it }
            Thread.sleep(10)
            settle()
        }
        throw AssertionError("no $what")
    }

    private fun dialog(tag: String) = await(tag) {
        // Both managers are searched, and only a showing AlertDialog counts, so a dismissed dialog
        // under the same tag is ignored.
        listOf(home.childFragmentManager, home.parentFragmentManager)
            .firstNotNullOfOrNull { ((it.findFragmentByTag(tag) as? DialogFragment)?.dialog as? AlertDialog)?.takeIf { d -> d.isShowing } }
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun answer(tag: String, input: String? = null, button: Int = AlertDialog.BUTTON_POSITIVE): AlertDialog {
        val dialog = dialog(tag)
        // Typing is optional; buttons-only dialogs pass no input.
        if (input != null) dialog.findViewById<EditText>(android.R.id.edit)!!.setText(input)
        dialog.getButton(button).performClick()
        settle()
        return dialog
    }

    /** The device's biometric prompt is up; [outcome] answers it. */
    private fun prompt(outcome: () -> Unit) {
        // Waits until the shadow reports a current prompt, then lets outcome end it.
        await("prompt") { ShadowBiometricPrompt.getCurrentPrompt() }
        outcome()
        settle()
    }

    private fun passPrompt() = prompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }

    private fun success(message: Int) {
        // Checks the success text before dismissing the dialog.
        assertEquals(context.getString(message), dialog("auth_pin_success").message())
        answer("auth_pin_success")
    }

    @Test
    fun createdPinRevealsTheCode() {
        start()
        // Before any check the row shows the view_code placeholder instead of the code.
        assertEquals(context.getString(R.string.view_code), shownCode())
        tapCode()
        // Creating a PIN first needs the identity check, here passed by biometrics.
        passPrompt()
        answer("create_pin_dialog", PIN)
        success(R.string.success_pin_creation_title)
        assertEquals(code, shownCode())
        assertTrue(account.isOtpAuthProtected)
        assertTrue(opens(PIN))
    }

    @Test
    fun identityCheckWithoutBiometricsUsesTheScreenLock() {
        start()
        tapCode()
        // With no device credential the prompt's error leads to the device_not_secure dialog, and
        // no PIN is created.
        prompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL, "") }
        assertEquals(context.getString(R.string.pin_not_set_desc), dialog("device_not_secure").message())
        answer("device_not_secure")

        val keyguard = shadowOf(context.getSystemService(KeyguardManager::class.java))
        // Once the keyguard reports a secure device, the next failing prompt falls back to the
        // screen lock.
        keyguard.setIsKeyguardSecure(true)
        keyguard.setIsDeviceSecure(true)
        tapCode()
        prompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_HW_NOT_PRESENT, "") }
        val lock = shadowOf(activity).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, lock.intent.action)
        // Feeding RESULT_OK back stands for a passed screen lock and leads on to the create
        // dialog.
        shadowOf(activity).receiveResult(lock.intent, Activity.RESULT_OK, null)
        settle()
        answer("create_pin_dialog", PIN)
        success(R.string.success_pin_creation_title)
        assertEquals(code, shownCode())
    }

    @Test
    fun wrongPinsCountDownToTheLockOutAndAForgottenPinIsReplaced() {
        protect()
        noBiometrics()
        start()
        assertEquals(context.getString(R.string.enter_pin), shownCode())
        tapCode()
        // Five wrong PINs; after each one the message ends with the attempts left, counting 4, 3,
        // 2, 1, 0.
        for (left in 4 downTo 0) {
            answer("enter_pin_dialog", "1111")
            assertTrue(dialog("pin_un_success_dialog").message().endsWith(context.getString(R.string.pin_attempts_left, left)))
            answer("pin_un_success_dialog")
        }
        // After the fifth the lock-out dialog appears and leads to a reset with a new PIN.
        answer("pin_locked_dialog")
        answer("reset_pin_dialog", "1357")
        answer("device_credential_dialog")
        passPrompt()
        success(R.string.reset_pin_success_title)
        assertEquals(code, shownCode())
        // After the reset the old PIN throws with status 2404 instead of returning false.
        assertEquals(2404, assertThrows(MfaException::class.java) { opens(PIN) }.status)
        assertTrue(opens("1357"))
    }

    @Test
    fun resetFromTheMenuTakesTheOldPinWhenTheScreenLockIsCancelled() {
        protect()
        start()
        row().findViewById<View>(R.id.btnTokenMenu)!!.performClick()
        home.popupMenu!!.menu.performIdentifierAction(R.id.reset, 0)
        settle()
        answer("reset_pin_dialog", "1357")
        answer("device_credential_dialog")
        // Cancelling the screen-lock prompt falls back to asking for the old PIN.
        prompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "") }
        answer("enter_old_pin_dialog", PIN)
        success(R.string.reset_pin_success_title)
        assertEquals(code, shownCode())
        assertTrue(opens("1357"))
    }

    @Test
    fun longerPinPolicyAsksForANewPinAfterTheOldOne() {
        protect()
        policy(6)
        noBiometrics()
        start()
        tapCode()
        answer("enter_pin_dialog", PIN)
        val create = dialog("create_pin_dialog")
        // The create dialog names the new length, 6, after the 4-digit PIN has been accepted.
        assertEquals(context.getString(R.string.create_device_pin_change_desc, "6"), create.message())
        // A 4-digit PIN fails the new policy: the field gets an error and the same dialog stays
        // open for the next answer.
        answer("create_pin_dialog", "1357")
        assertEquals(context.getString(R.string.enter_valid_pin), create.findViewById<EditText>(android.R.id.edit)!!.error)
        answer("create_pin_dialog", "135790")
        success(R.string.success_pin_creation_title)
        assertEquals(code, shownCode())
        assertTrue(opens("135790"))
    }

    @Test
    fun biometricsOpenTheCodeAndTheirCancelAsksForThePin() {
        protect()
        start()
        tapCode()
        // The prompt's negative button leads to the PIN dialog, and its own negative button leaves
        // the code hidden.
        prompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "") }
        answer("enter_pin_dialog", button = AlertDialog.BUTTON_NEGATIVE)
        assertEquals(context.getString(R.string.enter_pin), shownCode())
        tapCode()
        prompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_CANCELED, "") }
        // A plain cancel of the prompt shows no PIN dialog at all.
        assertEquals(null, home.childFragmentManager.findFragmentByTag("enter_pin_dialog"))
        tapCode()
        passPrompt()
        assertEquals(code, shownCode())
    }

    @Test
    fun sdkRefusesAPinOfAnOddLengthAndASecondPin() {
        policy(12)
        start()
        tapCode()
        passPrompt()
        // A 12-digit PIN meets the policy yet the SDK refuses it; the app reports enter_valid_pin
        // and nothing is configured.
        answer("create_pin_dialog", "123456789012")
        assertEquals(context.getString(R.string.enter_valid_pin), dialog("message_dialog").message())
        answer("message_dialog")
        assertFalse(MfaAuthenticator.isOtpAuthProtectionConfigured(context))

        policy(4)
        tapCode()
        passPrompt()
        dialog("create_pin_dialog")
        // Protection is set behind the open create dialog, so the new PIN is not created and the
        // app asks for the existing one.
        protect()
        answer("create_pin_dialog", "1357")
        answer("enter_pin_dialog", PIN)
        assertEquals(code, shownCode())
    }

    companion object {
        const val PIN = "2468"
    }
}
