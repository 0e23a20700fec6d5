/*
 * Drives HomeActivity under Robolectric through the add-account screen and the QR scanner screen
 * against a CloudServer each test starts, then checks the dialogs shown, the navigation
 * destination and the authenticators the SDK holds. setUp resets the SDK fixture, seeds one tenant
 * and the user UID on the server, and stores the licence as accepted and usage collection as off
 * before any activity exists. open() then builds the activity on a chosen destination. Every test
 * must call open(), because tearDown reaches the controller that only open() assigns. Waits poll
 * the main looper with short sleeps, since the awaited results are not all ready after one idle.
 */
package com.rsa.securidapp.view.ui.register

import android.Manifest
import android.app.Application
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import base.BaseViewModel
import cloudstub.CloudServer
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.SdkFixture
import com.rsa.securidapp.HomeActivity
import com.rsa.securidapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The add-account screen and the QR scanner against the stand-in cloud: typed registration codes,
 * QR codes the stand-in camera sees, and the camera permission.
 */
@RunWith(RobolectricTestRunner::class)
class RegisterFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: CloudServer
    private lateinit var controller: ActivityController<HomeActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        SdkFixture.reset()
        server = CloudServer.start(0)
        server.addTenant("demo", true, true, 0)
        server.addUser(UID, "user@demo.example", "demo")
        // commit() writes synchronously, so both flags are in place before open() creates the
        // activity.
        BaseViewModel.settings(app).edit().putBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, true)
            .putBoolean(BaseViewModel.KEY_COLLECT_USAGE, false).commit()
        // Reports a camera on the Robolectric package manager; the scanning tests grant the camera
        // permission separately, and the rationale test leaves it ungranted.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    @After
    fun tearDown() {
        // controller is lateinit and assigned in open(), so a test that never calls open() fails
        // here.
        controller.pause().stop().destroy()
        // System properties are JVM-wide, so without this the QR image one test set would still be
        // seen by the next test in the same JVM.
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        server.stop()
    }

    /** The host on the given screen; the token home and welcome screens are blank stand-ins here. */
    private fun open(destination: Int) {
        controller = Robolectric.buildActivity(HomeActivity::class.java)
        // The factory must be set before setup() so the fragments created while the activity
        // starts use it; any class name containing ".welcome." or ".home." becomes an empty
        // Fragment.
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(loader: ClassLoader, name: String): Fragment =
                if (name.contains(".welcome.") || name.contains(".home.")) Fragment() else super.instantiate(loader, name)
        }
        controller.setup()
        // Navigates straight to the tested destination after setup, then idles so the new
        // fragment's view exists before the test types into it.
        nav().navigate(destination)
        idle()
    }

    private fun nav(): NavController =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Re-checks the condition every 20 ms, idling the main looper each time, for up to 10 seconds;
     * on timeout the failure text carries the message of the latest AlertDialog, for example a
     * server error, or null if none is shown.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: " + (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text }
            idle()
            Thread.sleep(20)
        }
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)

    private fun click(id: Int) {
        activity.findViewById<TextView>(id)!!.performClick()
        idle()
    }

    /** Waits for a dialog with this message, and returns it. */
    private fun dialog(message: Int): AlertDialog {
        // The message is matched as a whole string against the resource text, so a dialog with any
        // other message keeps this waiting until waitFor times out.
        val text = activity.getString(message)
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.confirm() {
        // Idling after the click lets the dialog's handler and any navigation it starts run before
        // the caller asserts.
        getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    /** What the stand-in camera sees from now on: a QR code of [text]. */
    private fun showQr(text: String) {
        // Encodes the text as a 300 by 300 QR matrix; each set module becomes a black pixel (0)
        // and every other pixel white (0xFFFFFF) in an RGB image, written as PNG to a temp file
        // deleted when the JVM exits.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        // The tests call this before open() and the scan click, so the path is already set when
        // scanning starts.
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, file.path)
    }

    private fun accounts() = MfaSecurID.getInstance(app).authenticators

    /**
     * Checks the current destination and that its back stack entry carries the expected token id
     * under the key "bun_token_import"; a missing entry or missing arguments throws rather than
     * failing the assertion.
     */
    private fun assertTokenHomeWith(tokenId: String) {
        assertEquals(R.id.navigation_token_home, nav().currentDestination!!.id)
        assertEquals(tokenId, nav().currentBackStackEntry!!.arguments!!.getString("bun_token_import"))
    }

    @Test
    fun registrationCodeRegistersTheAccountAndOpensTokenHome() {
        open(R.id.navigation_register)
        // The code comes from the server for UID with the access PIN "1234" that the next line
        // types, and 60_000 as its last argument.
        type(R.id.etRegistrationCode, server.addRegistrationCode(UID, "1234", 60_000))
        type(R.id.etAccessPin, "1234")
        type(R.id.etUrl, server.url())
        click(R.id.btnContinue)

        dialog(R.string.dialog_authenticate_account_msg).confirm()
        // single() also proves exactly one account was stored once the authenticate dialog was
        // confirmed.
        val account = accounts().single()
        assertEquals(UID, account.userAccount.userId)
        assertTokenHomeWith(account.uniqueId)
    }

    @Test
    fun refusedCodesShowTheServersError() {
        open(R.id.navigation_register)
        // A twelve-digit code not obtained from addRegistrationCode, expected to bring up
        // cloud_token_invalid_data.
        type(R.id.etRegistrationCode, "000000000000")
        type(R.id.etUrl, server.url())
        click(R.id.btnContinue)
        dialog(R.string.cloud_token_invalid_data).confirm()

        // The URL typed earlier stays in etUrl, so only the code is replaced; this code, made with
        // a null PIN and -1, is expected to give expired_qr_msg instead.
        val used = server.addRegistrationCode(UID, null, -1)
        type(R.id.etRegistrationCode, used)
        click(R.id.btnContinue)
        dialog(R.string.expired_qr_msg).confirm()
        assertTrue(accounts().isEmpty())
        // Neither refusal stores an account or leaves the registration screen.
        assertEquals(R.id.navigation_register, nav().currentDestination!!.id)
    }

    @Test
    fun invalidEmailIsRefusedAndEmailWithAccountNameRegisters() {
        open(R.id.navigation_register)
        type(R.id.emailAddress, "user@")
        click(R.id.btnContinue)
        // The malformed address is refused on the screen itself: the error is on etLayoutCodeSkd
        // right after the click, with no waiting.
        assertEquals(activity.getString(R.string.enter_valid_account_name), activity.findViewById<TextInputLayout>(R.id.etLayoutCodeSkd)!!.error)

        type(R.id.emailAddress, "user@demo.example")
        type(R.id.accountName, "Demo")
        type(R.id.etUrl, server.url())
        click(R.id.btnContinue)
        dialog(R.string.dialog_authenticate_account_msg).confirm()
        assertTokenHomeWith(accounts().single().uniqueId)
    }

    @Test
    fun scannedProvisioningLinkImportsTheToken() {
        // Granting CAMERA before the click lets the scan start without the rationale dialog that
        // refusedCameraShowsTheRationaleThenOffersTheSettings goes through.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val path = server.addToken("11223344", null, 60_000)
        // The link carries the server URL plus the token path and the same activation code the
        // token was created with, and the test expects it to end in reg_success_message with no
        // further input.
        showQr("mfatoken://ctkip?url=${server.url()}$path&activationCode=11223344")
        open(R.id.navigation_register)
        click(R.id.ivAdd)

        dialog(R.string.reg_success_message).confirm()
        assertEquals(1, accounts().size)
        // The token id on token home is the last segment of the path addToken returned, e.g. "abc"
        // for a path ending in "/abc".
        assertTokenHomeWith(path.substringAfterLast('/'))
    }

    @Test
    fun cancelledActivationCodeStaysOnRegistration() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // This link has no activationCode parameter, and the test expects the dialog fragment
        // tagged access_dialog to appear for it.
        showQr("mfatoken://ctkip?url=${server.url()}${server.addToken("11223344", null, 60_000)}")
        open(R.id.navigation_register)
        click(R.id.ivAdd)

        // The dialog fragment appears only after the scan, so it is polled until showing; its
        // negative button must leave registration as the destination.
        waitFor { accessDialog()?.isShowing == true }
        accessDialog()!!.getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(R.id.navigation_register, nav().currentDestination!!.id)
    }

    /**
     * Looks in the nav host's child fragment manager, where the dialog fragment is added; either
     * as? cast yields null until the fragment and its AlertDialog exist, which lets waitFor keep
     * polling.
     */
    private fun accessDialog() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.findFragmentByTag("access_dialog") as? DialogFragment)?.dialog as? AlertDialog

    @Test
    fun qrCodeOfNothingOursShowsTheInvalidQrDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        showQr("https://www.example.org/menu")
        open(R.id.navigation_register)
        click(R.id.ivAdd)

        // The dialog is only awaited, not dismissed; the next assertion shows an unrecognised QR
        // stores no account.
        dialog(R.string.qr_code_failed)
        assertTrue(accounts().isEmpty())
    }

    @Test
    fun refusedCameraShowsTheRationaleThenOffersTheSettings() {
        open(R.id.navigation_register)
        // With no CAMERA grant the click first shows camera_access_required_message; confirming it
        // records a permission request on the shadow activity.
        click(R.id.ivAdd)
        dialog(R.string.camera_access_required_message).confirm()

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // The denial is delivered by calling onRequestPermissionsResult directly with the recorded
        // request code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        dialog(R.string.open_app_setting_screen_msg).confirm()
        // Confirming the settings dialog must start an intent that opens this app's details in the
        // system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun scannerScreenImportsAScannedTokenLink() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // This token is created with no activation code, and the test expects the scanner screen
        // to reach token home without any dialog being confirmed.
        val path = server.addToken(null, null, 60_000)
        showQr("mfatoken://ctkip?url=${server.url()}$path")
        open(R.id.navigation_qr_challenge)

        // Scanning starts when the screen opens, so the test waits for the navigation rather than
        // clicking anything.
        waitFor { nav().currentDestination!!.id == R.id.navigation_token_home }
        assertTokenHomeWith(path.substringAfterLast('/'))
        assertEquals(1, accounts().size)
    }

    @Test
    fun scannerScreenShowsTheInvalidQrDialogForACodeOfNothingOurs() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        showQr("https://www.example.org/menu")
        open(R.id.navigation_qr_challenge)

        // The scanner screen reports an unrecognised code with qr_code_error_message, not the
        // qr_code_failed text the add-account screen uses.
        dialog(R.string.qr_code_error_message)
    }

    private companion object {
        /**
         * Used both to create the server user and to check the stored account's userId.
         */
        const val UID = "user-1"
    }
}
