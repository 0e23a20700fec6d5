/*
 * Checks the More tab and the About and App permissions screens it leads to, with HomeActivity
 * under Robolectric and a local CloudServer stub. setUp registers one account against a fresh stub
 * server; openMore then builds a new HomeActivity whose fragment factory swaps home-package
 * fragments for blank ones and picks More in the bottom bar. Tests click views by id and idle the
 * main looper, then read the current nav destination, the intents the activity started, or the
 * texts under a view. Every controller that was started is kept so stop can destroy it, and the
 * server is shut down after each test.
 */
package com.rsa.securidapp.view.ui.more

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import base.BaseViewModel
import cloudstub.CloudServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.SdkFixture
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod
import com.rsa.mfasecuridlib.internal.CloudClient
import com.rsa.securidapp.HomeActivity
import com.rsa.securidapp.R
import lh.AnalyticsTracker
import lh.DebugLogger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uh.AboutViewModel

/** More, About and App permissions, reached from the token home through the host's bottom bar. */
@RunWith(RobolectricTestRunner::class)
class MoreScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings get() = BaseViewModel.settings(app)
    private lateinit var server: CloudServer
    /**
     * The activity of the latest openMore; a second call in one test replaces it.
     */
    private lateinit var activity: HomeActivity
    /**
     * Each controller openMore starts, kept for teardown.
     */
    private val started = ArrayList<ActivityController<HomeActivity>>()

    @Before
    fun registeredAccount() {
        SdkFixture.reset()
        // The lifecycle library keeps the first test's Application for AndroidViewModels; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The theme test changes this process-wide default, so each test puts it back first.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        server = CloudServer.start(0)
        server.addTenant("demo", true, true, 0)
        server.addUser("user-1", "user@demo.example", "demo")
        // get blocks until registration ends, so the account exists before any screen opens.
        MfaCloud.registerWithCode(app, server.url(), server.addRegistrationCode("user-1", "1234", 60_000), "1234", "push-1", null).get()
        // Runs main-thread work the registration posted before settings are written.
        idle()
        settings.edit().putBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, true).putBoolean(BaseViewModel.KEY_COLLECT_USAGE, false).commit()
    }

    @After
    fun stop() {
        // Screens left running would take the next tests' pushes.
        started.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /**
     * Runs every task that is already due on the main looper, without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app (the token home is another part's: a blank screen here) and opens More from the bottom bar. */
    private fun openMore() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java)
        // The factory must be set before setup, which is when the activity's fragments are
        // created.
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(loader: ClassLoader, name: String): Fragment =
                if (name.contains(".home.")) Fragment() else super.instantiate(loader, name)
        }
        activity = controller.setup().get()
        started.add(controller)
        idle()
        // Selecting the item makes the bottom bar navigate to More; idle lets that navigation
        // complete.
        activity.findViewById<BottomNavigationView>(R.id.nav_view)!!.selectedItemId = R.id.navigation_more
        idle()
    }

    private fun destination(): Int {
        // Idling first lets a pending navigation land before the destination is read.
        idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.navController.currentDestination!!.id
    }

    private fun view(id: Int) = activity.findViewById<TextView>(id)!!

    private fun click(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        idle()
    }

    /**
     * Takes the oldest intent the activity started and not yet checked, so each click is matched
     * to its own intent.
     */
    private fun next(): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Walks the view tree depth first and gathers the text of every TextView in order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun waitFor(done: () -> Boolean) {
        // Up to 100 rounds of idle and a 50 ms sleep, about 5 s; it returns quietly on timeout and
        // the caller's next assertion fails instead.
        repeat(100) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun moreRowsOpenTheirScreensAndIntents() {
        openMore()
        assertEquals(R.id.navigation_more, destination())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view)!!.visibility)

        click(R.id.tvHelp)
        assertEquals(activity.getString(R.string.help_url), next().dataString)
        click(R.id.tvEnablePasskey)
        assertEquals(Settings.ACTION_CREDENTIAL_PROVIDER, next().action)

        // A line written before the export must appear in the shared log file.
        DebugLogger.log("line for support")
        click(R.id.tvEmailLogs)
        @Suppress("DEPRECATION")
        val mail = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        @Suppress("DEPRECATION")
        val log = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(app.contentResolver.openInputStream(log)!!.bufferedReader().readText().contains("line for support"))

        click(R.id.tvAbout)
        assertEquals(R.id.aboutFragment, destination())
        // Back from About lands on More again; the later back from App permissions does the same.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.navigation_more, destination())
        click(R.id.tvAppPermissions)
        assertEquals(R.id.app_permission, destination())
        activity.onBackPressedDispatcher.onBackPressed()

        // The screen's own back button goes to the token home, which the factory shows as a blank
        // fragment.
        click(R.id.btnBack)
        assertEquals(R.id.navigation_token_home, destination())
    }

    @Test
    fun themeIsStoredAppliedAndShownAfterRestart() {
        openMore()
        click(R.id.layoutTheme)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        idle()
        assertEquals(MoreFragment.ThemeOption.THEME_DARK.name, settings.getString(AboutViewModel.KEY_THEME, null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // After clearing the mode, a new activity restores the stored theme on start and names it
        // Dark.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        openMore()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Dark", view(R.id.tvThemeName).text.toString())
    }

    @Test
    fun switchesAreStoredAndDriveAnalyticsAndTheLogFile() {
        openMore()
        // Both switches go on: usage data enables the analytics tracker and enhanced logs lets
        // debug lines into the file.
        click(R.id.switchCollectUsageData)
        click(R.id.switchEnhancedLogs)
        assertTrue(settings.getBoolean(BaseViewModel.KEY_COLLECT_USAGE, false))
        assertTrue(AnalyticsTracker.enabled)
        assertTrue(settings.getBoolean(AboutViewModel.KEY_ENHANCED_LOGS, false))
        DebugLogger.debug("T", "detail while enhanced")
        // Turning enhanced logs off again drops the next debug line, so only the first one ends up
        // in the file.
        click(R.id.switchEnhancedLogs)
        DebugLogger.debug("T", "detail while plain")
        val log = DebugLogger.logFile(app).readText()
        assertTrue(log.contains("detail while enhanced"))
        assertFalse(log.contains("detail while plain"))

        // A new screen reads the switch states back from settings: usage still on, enhanced logs
        // off.
        openMore()
        assertTrue((activity.findViewById<View>(R.id.switchCollectUsageData) as android.widget.Checkable).isChecked)
        assertFalse((activity.findViewById<View>(R.id.switchEnhancedLogs) as android.widget.Checkable).isChecked)
    }

    /** Opens the tenant sheet from [row] and taps its first tenant; the toast that follows is returned. */
    private fun enableFirstTenant(row: Int): String {
        // Cleared first so a toast from an earlier call cannot satisfy the wait.
        ShadowToast.reset()
        click(row)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val list = sheet.findViewById<RecyclerView>(R.id.rvFidoPreEnablementTenant)!!
        val adapter = list.adapter!!
        // The first list item is created and bound by hand, and its only text must be the tenant
        // name demo.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 0)
        assertEquals(listOf("demo"), texts(holder.itemView))
        holder.itemView.performClick()
        // Tapping the tenant closes the sheet; its result is shown later as a toast, hence the
        // wait.
        assertFalse(sheet.isShowing)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun fidoOnServer(): Boolean {
        // Reads the fido flag of the first authenticator from the stub server's sync endpoint.
        val id = MfaSecurID.getInstance(app).authenticators[0].uniqueId
        return CloudClient.post(server.url(), "/authenticators/$id/sync", JSONObject(), false).getBoolean("fido")
    }

    @Test
    fun tenantSheetEnablesPasskeysOnTheServer() {
        openMore()
        // With demo re-added with its second argument false, enabling fails with FEATURE_DISABLED
        // and the server flag stays off.
        server.addTenant("demo", false, true, 0)
        assertEquals("Passkey not enabled. Error ${MfaCloud.FEATURE_DISABLED}", enableFirstTenant(R.id.tvSelectTenant))
        assertFalse(fidoOnServer())

        // Re-adding demo with that argument true lets the same sheet enable passkeys on the
        // server.
        server.addTenant("demo", true, true, 0)
        assertEquals("Passkey enabled for demo", enableFirstTenant(R.id.tvSelectTenant))
        assertTrue(fidoOnServer())
    }

    @Test
    fun hiddenRowsStayHiddenAndAnUnchosenMockChallengeIsIgnored() {
        openMore()
        for (id in listOf(R.id.layoutMockChallenge, R.id.layoutAddAccount, R.id.tvTestCrash, R.id.layoutBleSection)) {
            assertEquals(View.GONE, activity.findViewById<View>(id)!!.visibility)
        }
        // performClick still fires a listener on a GONE view, so the hidden mock-challenge dialog
        // can be opened.
        click(R.id.layoutMockChallenge)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming without choosing a challenge only closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun bluetoothLinkFollowsThePermissionAndAsksToSwitchBluetoothOn() {
        // The connect permission is granted, BLE is present and the adapter is off before the
        // screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        openMore()
        assertEquals(activity.getString(R.string.more_enable_ble_for_fido_text), view(R.id.tvFidoBle).text.toString())
        // Opening More with Bluetooth off starts the request to switch it on by itself.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(activity.getString(R.string.fido_passkey_enable_text), view(R.id.tvFidoPasskeyStatus).text.toString())

        click(R.id.tvFidoBle)
        // The BLE row then links to the app's system details page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().action)
    }

    @Test
    fun aboutShowsCopiesAndSharesTheBindingId() {
        openMore()
        click(R.id.tvAbout)
        val id = OtpAuthMethod.getBindingId(app)
        assertEquals(id, view(R.id.deviceBindingID).text.toString())
        // The About summary includes the string 1.0.
        assertTrue(view(R.id.summaryText).text.contains("1.0"))

        // Tapping the id copies it to the clipboard and shows copied_to_clipboard somewhere in the
        // window.
        click(R.id.deviceBindingID)
        assertEquals(id, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.copied_to_clipboard)))

        click(R.id.shareBindingIdButton)
        val share = next()
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share intent carries the binding id in its text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(id))
        click(R.id.certificationLayout)
        assertEquals(Intent.ACTION_VIEW, next().action)

        click(R.id.backButton)
        assertEquals(R.id.navigation_more, destination())
    }

    @Test
    fun permissionsShowTheirStatesAndOfferSettingsAndTenants() {
        // Only the camera is granted, so camera and passkey show enabled while notifications and
        // Bluetooth show disabled.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openMore()
        click(R.id.tvAppPermissions)
        val enabled = activity.getString(R.string.fido_passkey_enable_text)
        val disabled = activity.getString(R.string.fido_passkey_disable_text)
        assertEquals(enabled, view(R.id.cameraStatusText).text.toString())
        assertEquals(disabled, view(R.id.notificationStatusText).text.toString())
        assertEquals(disabled, view(R.id.bluetoothStatusText).text.toString())
        assertEquals(enabled, view(R.id.passkeyStatusText).text.toString())

        click(R.id.appSettingsText)
        // App settings opens the details page for this package through a package: Uri.
        assertEquals(Uri.parse("package:" + app.packageName), next().data)
        click(R.id.enablePasskeyText)
        assertEquals(Settings.ACTION_CREDENTIAL_PROVIDER, next().action)

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.preEnablementLayout)!!.visibility)
        // The pre-enablement row opens the same tenant sheet as the More screen.
        assertEquals("Passkey enabled for demo", enableFirstTenant(R.id.preEnablementLayout))
        click(R.id.backButton)
        assertEquals(R.id.navigation_more, destination())
    }
}
