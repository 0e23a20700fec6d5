/*
 * Runs the token home screen inside HomeActivity over tokens that SdkFixture puts in the SDK, and
 * in some tests over a local CloudServer. setUp resets the SDK, clears the stored opened link, and
 * marks the licence accepted and consent answered, so start-up goes straight to token home.
 * start() launches the activity, optionally with a link as intent data, and takes
 * TokenHomeFragment from the nav host. Helpers read list rows, open a row's menu, and find dialogs
 * by tag and press their buttons. Each action is followed by settle(), so work posted to the main
 * thread runs before the test checks the result.
 */
package com.rsa.securidapp.view.ui.home

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import base.BaseViewModel
import cloudstub.CloudServer
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.SdkFixture
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain
import com.rsa.securidapp.HomeActivity
import com.rsa.securidapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import security.ThreatCallbackHandler
import tokens.HomeViewModel
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

/** The token home through the host activity, over the SDK and the cloud stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TokenHomeTest {
    /**
     * A getter, so each use fetches the application context afresh.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Nullable, so tearDown also works for tests that never start a server or an activity.
     */
    private var server: CloudServer? = null
    private var controller: ActivityController<HomeActivity>? = null
    private lateinit var home: TokenHomeFragment

    @Before
    fun setUp() {
        SdkFixture.reset()
        // openedLink is held on the class, not on an instance, so a link opened in one test would
        // still be set in the next unless cleared here.
        HomeViewModel.openedLink = null
        BaseViewModel.settings(context).edit().putBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, true)
            .putBoolean(BaseViewModel.KEY_COLLECT_USAGE, false).commit()
    }

    @After
    fun tearDown() {
        // A live screen would keep observing the app-wide sign-in pushes of later tests.
        controller?.pause()?.stop()?.destroy()
        server?.stop()
        // Clears the rooting detection raised in rowControlsShowWhereTheyApply so it does not
        // reach later tests.
        ThreatCallbackHandler.reset()
    }

    /**
     * Defaults: a 60 s interval, 6 digits and an expiry of 0. With 0, the information dialog shows
     * no expiration date, as the expiry test checks for its second token.
     */
    private fun addToken(serial: String, interval: Int = 60, expires: Long = 0, seed: ByteArray = SdkFixture.RFC_SEED) =
        SdkFixture.add(SdkFixture.ctf(serial, seed, interval, 6, 0, expires, "", null), null)

    private fun start(link: String? = null) {
        // With no link the intent data is null, which is a plain launch.
        val intent = Intent(context, HomeActivity::class.java).setData(link?.let { Uri.parse(it) })
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        val activity = controller!!.get()
        settle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The primary navigation fragment is the current destination's fragment; the cast fails if
        // start-up did not land on token home.
        home = host.childFragmentManager.primaryNavigationFragment as TokenHomeFragment
    }

    /** Runs what is due on the main thread, the list's layout included. */
    private fun settle() = looper.idleFor(Duration.ofMillis(20))

    /**
     * These are the laid-out child views, not adapter items, so the list must have been settled
     * after any change.
     */
    private fun rows() = home.binding.tokenListView.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun names() = rows().map { it.text(R.id.tvTokenName) }

    /**
     * Reads the SDK's current code for the token with this serial, so the screen can be compared
     * with it.
     */
    private fun sdkCode(serial: String) = MfaSecurID.getInstance(context).authenticators
        .map { it.getAuthMethod(OtpAuthMethod::class.java) }
        .first { it.tokenMetadata.serialNumber == serial }.getOtp(null, null).code

    private fun menu(row: Int, item: Int) {
        rows()[row].findViewById<View>(R.id.btnTokenMenu)!!.performClick()
        // Clicking the row's menu button sets popupMenu; performIdentifierAction then runs the
        // item as if the user picked it.
        home.popupMenu!!.menu.performIdentifierAction(item, 0)
        settle()
    }

    private fun dialog(fm: FragmentManager, tag: String) = (fm.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    /**
     * Title and message are joined with a newline, and any that is missing is skipped.
     */
    private fun AlertDialog.texts() = listOfNotNull(
        findViewById<TextView>(androidx.appcompat.R.id.alertTitle), findViewById<TextView>(android.R.id.message)
    ).joinToString("\n") { it.text }

    private fun AlertDialog.press(button: Int, input: String? = null) {
        // Text is typed into the dialog's edit field before the button is pressed, for the rename
        // and code prompts.
        if (input != null) findViewById<EditText>(android.R.id.edit)!!.setText(input)
        getButton(button).performClick()
        settle()
    }

    /** Waits for a dialog other than [previous] under the tag (the cloud answers on a worker thread). */
    private fun awaitDialog(tag: String, previous: AlertDialog? = null): AlertDialog {
        // Up to 500 tries with a 10 ms sleep each. Passing previous makes a retry wait for a fresh
        // dialog under the same tag instead of returning the one just answered.
        repeat(500) {
            val fragment = home.parentFragmentManager.findFragmentByTag(tag) as DialogFragment?
            val shown = fragment?.dialog as AlertDialog?
            if (shown != null && shown !== previous && shown.isShowing) return shown
            Thread.sleep(10)
            settle()
        }
        throw AssertionError("no $tag dialog")
    }

    @Test
    fun listsTokensWithCodesThatChangeWithTheInterval() {
        addToken("000000000001", interval = 1)
        // Token 1 changes every second, while token 2 uses its own seed and the 60 s default.
        addToken("000000000002", seed = "abcdefghijklmnopqrst".toByteArray())
        val before = sdkCode("000000000002")
        start()
        assertEquals(listOf("Token 000000000001", "Token 000000000002"), names())
        val slow = rows()[1].text(R.id.tvTokenCode)
        // The code can roll over between reading before and the screen rendering, so either the
        // earlier code or the current SDK code is accepted.
        assertTrue(slow == before || slow == sdkCode("000000000002"))
        // The countdown is shown as whole seconds followed by "s", for example "42s".
        assertTrue(rows()[1].text(R.id.tvTimeCount).matches(Regex("\\d+s")))

        val fast = rows()[0].text(R.id.tvTokenCode)
        assertEquals(6, fast.length)
        // The real sleep moves the wall clock past the 1 s interval, and idleFor then advances the
        // looper's clock so scheduled refresh work runs.
        Thread.sleep(1100)
        looper.idleFor(Duration.ofSeconds(1))
        settle()
        assertNotEquals(fast, rows()[0].text(R.id.tvTokenCode))
    }

    @Test
    fun tappingTheCodeCopiesIt() {
        addToken("000000000001")
        start()
        val code = rows()[0].findViewById<TextView>(R.id.tvTokenCode)!!
        code.performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(code.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun renameChecksTheNewNameAgainstTheOtherTokens() {
        addToken("000000000001")
        addToken("000000000002")
        start()
        menu(1, R.id.rename)
        // Renaming token 2 to a name that contains token 1's name is accepted; the contains-check
        // alone does not block it.
        dialog(home.childFragmentManager, "renameToken").press(AlertDialog.BUTTON_POSITIVE, "Token 000000000001 x")
        assertEquals(listOf("Token 000000000001", "Token 000000000001 x"), names())

        // The new name contains the old one and is taken by the other token.
        menu(0, R.id.rename)
        val rename = dialog(home.childFragmentManager, "renameToken")
        rename.press(AlertDialog.BUTTON_POSITIVE, "Token 000000000001 x")
        // A taken name keeps the dialog open and sets token_name_already as the error on the edit
        // field.
        assertTrue(rename.isShowing)
        assertEquals(context.getString(R.string.token_name_already), rename.findViewById<EditText>(android.R.id.edit)!!.error)

        rename.press(AlertDialog.BUTTON_POSITIVE, "Token 000000000001 y")
        assertFalse(rename.isShowing)
        assertEquals(listOf("Token 000000000001 y", "Token 000000000001 x"), names())
        // The new names must also be stored in the SDK as nicknames, not only shown in the list.
        assertEquals(setOf("Token 000000000001 y", "Token 000000000001 x"),
            MfaSecurID.getInstance(context).authenticators.map { it.getAuthMethod(OtpAuthMethod::class.java).tokenMetadata.nickname }.toSet())
    }

    @Test
    fun deleteAsksFirstAndCancelKeepsTheToken() {
        addToken("000000000001")
        addToken("000000000002")
        start()
        menu(0, R.id.delete)
        val ask = dialog(home.childFragmentManager, "deleteToken")
        assertTrue(ask.texts().contains("Token 000000000001"))
        // Cancel must leave both tokens in the SDK.
        ask.press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(2, MfaSecurID.getInstance(context).authenticators.size)

        menu(0, R.id.delete)
        dialog(home.childFragmentManager, "deleteToken").press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Token 000000000002"), names())
        assertEquals(1, MfaSecurID.getInstance(context).authenticators.size)
    }

    @Test
    fun expiringTokenIsAnnouncedAndItsInformationShowsTheDate() {
        // Ten days ahead, 10 × 86,400,000 ms, so the expiry announcement shows as soon as the
        // screen starts.
        val expires = System.currentTimeMillis() + 10 * 86_400_000L
        addToken("000000000001", expires = expires)
        addToken("000000000002")
        start()
        val warning = dialog(home.childFragmentManager, "tokenExpiryDialog")
        // Formats the date as MM/dd/yyyy in the default locale, as the message is expected to show
        // it.
        val date = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(expires)
        assertTrue(warning.texts().contains(context.getString(R.string.tokens_expire_title, "Token 000000000001", date)))
        warning.press(AlertDialog.BUTTON_POSITIVE)

        menu(0, R.id.tokenInfo)
        val info = dialog(home.childFragmentManager, "tokenInformation").texts()
        assertTrue(info.contains("Serial number: 000000000001"))
        assertTrue(info.contains("Expiration date: "))
        dialog(home.childFragmentManager, "tokenInformation").press(AlertDialog.BUTTON_POSITIVE)
        menu(1, R.id.tokenInfo)
        // Token 2 was added with expiry 0, so its information has no expiration line.
        assertFalse(dialog(home.childFragmentManager, "tokenInformation").texts().contains("Expiration date"))
    }

    @Test
    fun linkWithoutActivationCodeAsksForItAndRetriesAWrongOne() {
        server = CloudServer.start(0)
        // The first argument is the code that is later typed in correctly; the returned path is
        // appended to the server URL inside the link.
        val path = server!!.addToken("11223344", null, 86_400_000L)
        addToken("000000000001")
        start("mfatoken://ctkip?url=${server!!.url()}$path")

        val ask = awaitDialog("access_dialog")
        // A wrong code leads to the error dialog and then a new access dialog, which is why the
        // retry passes ask as previous.
        ask.press(AlertDialog.BUTTON_POSITIVE, "99999999")
        awaitDialog("token_error_dialog").press(AlertDialog.BUTTON_POSITIVE)
        awaitDialog("access_dialog", ask).press(AlertDialog.BUTTON_POSITIVE, "11223344")
        awaitDialog("register_success_dialog").press(AlertDialog.BUTTON_POSITIVE)
        // The imported token is listed after the existing one, named by the last segment of its
        // path.
        assertEquals(listOf("Token 000000000001", path.substringAfterLast('/')), names())
    }

    @Test
    fun passwordTokenAsksForThePasswordAgainAfterAWrongOne() {
        server = CloudServer.start(0)
        // This link is the plain server URL plus path, without the mfatoken scheme, and the token
        // asks for a password instead of a code.
        val url = server!!.url() + server!!.addToken(null, "secret", 86_400_000L)
        addToken("000000000001")
        start(url)

        val ask = awaitDialog("pinDialog")
        ask.press(AlertDialog.BUTTON_POSITIVE, "wrong")
        awaitDialog("token_error_dialog").press(AlertDialog.BUTTON_POSITIVE)
        awaitDialog("pinDialog", ask).press(AlertDialog.BUTTON_POSITIVE, "secret")
        awaitDialog("register_success_dialog").press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(2, names().size)
    }

    @Test
    fun successWithoutATokenNameStillEnds() {
        addToken("000000000001")
        start()
        // Calls the success dialog with no token name. After it is dismissed the content view must
        // still be visible.
        home.showRegistrationSuccess(null)
        settle()
        dialog(home.parentFragmentManager, "register_success_dialog").press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, home.binding.contentView.visibility)
    }

    @Test
    fun resetDeletesAllAccountsAndSettings() {
        addToken("000000000001")
        start()
        // Without a launcher to restart, the app stays up after the reset.
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, HomeActivity::class.java), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0
        )
        // Confirms there is no launch intent before the reset, so the app is not restarted under
        // the test.
        assertNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        home.binding.toolbarTokenHome.menu.performIdentifierAction(R.id.resetApp, 0)
        settle()
        // Confirming the reset must empty the SDK and remove the licence key, which would send the
        // next start back to the licence screen.
        dialog(home.parentFragmentManager, "reset_dialog").press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(MfaSecurID.getInstance(context).authenticators.isEmpty())
        assertFalse(BaseViewModel.settings(context).contains(BaseViewModel.KEY_LICENSE_ACCEPTED))
    }

    private fun nav() = NavHostFragment.findNavController(home)

    @Test
    fun addAccountOpensTheAddScreenAndBackReturnsWithoutAnnouncingTheExpiryAgain() {
        // Expires in one day, so the announcement shows at start and is dismissed before adding an
        // account.
        addToken("000000000001", expires = System.currentTimeMillis() + 86_400_000L)
        start()
        dialog(home.childFragmentManager, "tokenExpiryDialog").press(AlertDialog.BUTTON_POSITIVE)
        home.binding.toolbarTokenHome.menu.performIdentifierAction(R.id.addAccount, 0)
        settle()
        assertEquals(R.id.navigation_register, nav().currentDestination!!.id)
        // The add screen receives addAccountFromTokenHome set to true.
        assertTrue(nav().currentBackStackEntry!!.arguments!!.getBoolean("addAccountFromTokenHome"))
        controller!!.get().onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(R.id.navigation_token_home, nav().currentDestination!!.id)
        // Coming back must not show the expiry announcement a second time.
        assertNull(home.childFragmentManager.findFragmentByTag("tokenExpiryDialog"))
    }

    @Test
    fun rowControlsShowWhereTheyApply() {
        server = CloudServer.start(0).apply {
            addTenant("demo", true, true, 0)
            addUser("u1", "u1@demo.example", "demo")
            // Only tenant demo asks for an update. With the cloud account and one SdkFixture token
            // there are two rows, and the cloud account is row 0.
            setForceUpdate("demo", true)
        }
        MfaCloud.registerWithCode(context, server!!.url(), server!!.addRegistrationCode("u1", null, 60_000), null, null, null).get()
        addToken("000000000001")
        start()
        fun shown(row: Int, id: Int) = rows()[row].findViewById<View>(id)!!.visibility == View.VISIBLE
        fun click(row: Int, id: Int) = rows()[row].findViewById<View>(id)!!.performClick().also { settle() }
        // Only the cloud row shows the update button; at first neither the threats button nor
        // add-account is visible on it.
        assertEquals(listOf(true, false), (0..1).map { shown(it, R.id.btnOsUpdate) })
        assertFalse(shown(0, R.id.btnThreats) || shown(0, R.id.btnAddAccount))

        click(1, R.id.btnTokenHelp)
        assertEquals(context.getString(R.string.software_token_info), shadowOf(controller!!.get()).nextStartedActivity.dataString)
        // The next code is read from the SDK before the click, and the button must put exactly
        // that code on the row.
        val next = MfaSecurID.getInstance(context).authenticators[1].getAuthMethod(OtpAuthMethod::class.java).getNextOtp(null).code
        click(1, R.id.btnNextCode)
        assertEquals(next, rows()[1].text(R.id.tvTokenCode))
        click(0, R.id.btnOsUpdate)
        assertTrue(dialog(home.parentFragmentManager, "osUpdateDetails").texts().contains("demo asks you to update"))
        dialog(home.parentFragmentManager, "osUpdateDetails").press(AlertDialog.BUTTON_POSITIVE)

        // a threat found meanwhile; an account its server does not know as this app's registration
        ThreatCallbackHandler.onRootingDetected()
        // Clears app_id on every enrolled_device row with raw SQL. The reload afterwards makes the
        // screen pick up this change and the rooting detection.
        MfaDatabasePlain.instance!!.openHelper.writableDatabase.execSQL("UPDATE enrolled_device SET app_id = NULL")
        home.homeViewModel.loadTokens(context)
        settle()
        // The threats button appears only on the cloud row.
        assertEquals(listOf(true, false), (0..1).map { shown(it, R.id.btnThreats) })
        click(0, R.id.btnThreats)
        assertTrue(dialog(home.parentFragmentManager, "threatDetails").texts().contains("root"))
        dialog(home.parentFragmentManager, "threatDetails").press(AlertDialog.BUTTON_POSITIVE)
        click(0, R.id.btnAddAccount)
        // Add-account from the row opens the add screen with emmEmail set to the user's email.
        assertEquals("u1@demo.example", nav().currentBackStackEntry!!.arguments!!.getString("emmEmail"))
    }
}
