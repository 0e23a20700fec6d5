/*
 * Runs HomeActivity under Robolectric from the welcome screen and from a start intent carrying a
 * migration secret, with LegacyMigrationProvider registered as the older app's data and a
 * CloudServer holding that provider's tenant and user. setUp clears the static
 * MigrationViewModel.secret, stores the SHA-256 of "via-secret" as the user's migration secret on
 * the server and stores the licence as accepted. tearDown stops the server, FidoBleTransport and
 * ActiveScreenTracker, which are reached through their classes rather than a test instance. Tests
 * needing the older app call olderApp() before start(). Migration results are awaited with
 * waitFor, or, when start() gets a dispatcher, run one task at a time through runMigration.
 */
package com.rsa.securidapp.view.ui.welcome

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import base.BaseViewModel
import ble.FidoBleTransport
import cloudstub.CloudServer
import cloudstub.LegacyMigrationProvider
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.SdkFixture
import com.rsa.securidapp.HomeActivity
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.migration.MigrationFragment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import migrating.MigrationViewModel
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import qg.ActiveScreenTracker

/** Welcome, the migration dialog and the migration screen the older app hands over to, through the host. */
@RunWith(RobolectricTestRunner::class)
class WelcomeMigrationTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    private lateinit var server: CloudServer

    /** The older app's provider with its token table refused. */
    class RefusingProvider : LegacyMigrationProvider() {
        /**
         * Only a URI whose last path segment is "token" gets a null cursor; every other URI
         * reaches the parent's query unchanged.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? =
            if (uri.lastPathSegment == "token") null else super.query(uri, projection, selection, args, sortOrder)
    }

    @Before
    fun setUp() {
        SdkFixture.reset()
        // The secret is a static field and two tests assert it is null, so a value left by an
        // earlier test would break them.
        MigrationViewModel.secret = null
        server = CloudServer.start(0)
        server.addTenant(LegacyMigrationProvider.TENANT, true, true, 1)
        server.addUser(LegacyMigrationProvider.UID, "user@demo.example", LegacyMigrationProvider.TENANT)
        // The server keeps only the SHA-256 of the secret; "via-secret", typed or handed over, is
        // expected to migrate, while "wrong" ends on registration.
        server.setMigrationSecret(LegacyMigrationProvider.UID, CloudServer.sha256("via-secret"))
        BaseViewModel.settings(context).edit().putBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, true)
            .putBoolean(BaseViewModel.KEY_COLLECT_USAGE, false).commit()
    }

    @After
    fun tearDown() {
        server.stop()
        FidoBleTransport.stop()
        ActiveScreenTracker.clear()
    }

    private fun olderApp(provider: Class<out LegacyMigrationProvider> = LegacyMigrationProvider::class.java) {
        // Registers the provider under LegacyMigrationProvider.AUTHORITY for this test only; tests
        // that skip this call, such as handOverWithoutOlderAppDataIsOutdated, start with no such
        // provider.
        Robolectric.buildContentProvider(provider).create(LegacyMigrationProvider.AUTHORITY)
    }

    /** Token home, registration and More belong to other parts; here they are blank. */
    private fun start(secret: String? = null, dispatcher: CoroutineDispatcher? = null): HomeActivity {
        val intent = Intent(context, HomeActivity::class.java)
        // Without a secret the extra is left out, so the activity starts as a normal launch and
        // lands on welcome.
        if (secret != null) intent.putExtra(MigrationViewModel.EXTRA_MIGRATION_SECRET, secret)
        val controller = Robolectric.buildActivity(HomeActivity::class.java, intent)
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(loader: ClassLoader, name: String): Fragment =
                if (name.contains(".home.") || name.contains(".register.") || name.contains(".more.")) Fragment()
                else if (dispatcher != null && name.contains(".migration.")) MigrationFragment().apply { setViewModel(MigrationViewModel(dispatcher)) }
                else super.instantiate(loader, name)
        }
        // setup() takes the activity through create, start and resume, so start-up routing has
        // begun when this returns; destination() idles to let it settle.
        return controller.setup().get()
    }

    private val HomeActivity.nav: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    private fun HomeActivity.destination(): Int {
        // Idling first applies pending navigation, so the id read is where routing has settled.
        idle()
        return nav.currentDestination!!.id
    }

    private fun HomeActivity.getStarted() = findViewById<View>(R.id.getStartedButton)!!.performClick()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the migration, which runs off the main thread and talks to the server. */
    private fun waitFor(done: () -> Boolean) {
        // Each round sleeps 20 ms before idling, so a result posted from the background thread in
        // the meantime is handled in that idle; the failure says only "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * The cast fails if no dialog was shown or the latest is not an AlertDialog; dialogTitle()
     * returns null instead, so it can be polled.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    private fun accounts() = MfaSecurID.getInstance(context).authenticators

    @Test
    fun getStartedWithoutOlderAppLeadsToRegister() {
        val activity = start()
        assertEquals(R.id.navigation_welcome, activity.destination())
        assertEquals("Version 1.0", activity.findViewById<TextView>(R.id.tvAppVersion)!!.text.toString())
        activity.getStarted()
        assertEquals(R.id.navigation_register, activity.destination())
    }

    @Test
    fun olderAppAccountsMoveOverThroughTheDialog() {
        olderApp()
        val activity = start()
        assertEquals(R.id.navigation_welcome, activity.destination())
        activity.getStarted()
        // The extra idle lets the migration dialog that Get started opens be shown before its
        // secret field is looked up.
        idle()
        dialog().findViewById<EditText>(R.id.migration_secret)!!.setText("via-secret")
        press(AlertDialog.BUTTON_POSITIVE)

        waitFor { activity.nav.currentDestination?.id == R.id.navigation_token_home }
        // Token home must be reached with isMigrationDoneOrQRCodeLogin set to true in its
        // arguments.
        assertTrue(activity.nav.currentBackStackEntry!!.arguments!!.getBoolean("isMigrationDoneOrQRCodeLogin"))
        assertEquals(LegacyMigrationProvider.UID, accounts().single().userAccount.userId)
    }

    @Test
    fun wrongSecretInTheDialogLeadsToRegister() {
        olderApp()
        val activity = start()
        activity.getStarted()
        idle()
        dialog().findViewById<EditText>(R.id.migration_secret)!!.setText("wrong")
        press(AlertDialog.BUTTON_POSITIVE)

        waitFor { activity.nav.currentDestination?.id == R.id.navigation_register }
        assertTrue(accounts().isEmpty())
    }

    @Test
    fun handedOverUserMovesOverOnTheMigrationScreen() {
        olderApp()
        val activity = start("via-secret")
        // With a secret extra, start-up routes to the migration screen, which migrates without the
        // secret dialog.
        assertEquals(R.id.migrationFragment, activity.destination())
        waitFor { dialogTitle() == activity.getString(R.string.reg_success_title) }
        assertEquals(LegacyMigrationProvider.UID, accounts().single().userAccount.userId)

        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(R.id.navigation_token_home, activity.destination())
        // Confirming the success dialog leads to token home and leaves the static secret cleared.
        assertNull(MigrationViewModel.secret)
    }

    @Test
    fun refusingProviderShowsFailureThenTryAgainWithProgressAndCancel() {
        olderApp(RefusingProvider::class.java)
        // The executor only queues each task, so the migration does not run until runMigration
        // takes it, letting the test check the progress view before and after.
        val tasks = java.util.concurrent.LinkedBlockingQueue<Runnable>()
        val activity = start("via-secret", Executor { tasks.add(it) }.asCoroutineDispatcher())
        val failed = activity.getString(R.string.import_account_failed_title)
        val progress = activity.findViewById<View>(R.id.migrationProgress)!!
        // Progress shows while the migration is still queued.
        assertEquals(View.VISIBLE, progress.visibility)
        runMigration(tasks)
        assertEquals(failed, dialogTitle())
        assertEquals(View.GONE, progress.visibility)

        // The positive button retries: a new migration task is queued and progress shows again
        // until it runs.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, progress.visibility)
        runMigration(tasks)
        assertEquals(failed, dialogTitle())

        // The negative button gives up, ending on registration with no account stored.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(R.id.navigation_register, activity.destination())
        assertTrue(accounts().isEmpty())
    }

    /** Runs the migration the screen has queued, off the main thread as the app does. */
    private fun runMigration(tasks: java.util.concurrent.BlockingQueue<Runnable>) {
        // Waits up to 20 s for a queued task and throws a NullPointerException if none arrives;
        // the task runs on a new thread, and join() ensures it has finished before the main looper
        // is idled to apply its result.
        Thread(tasks.poll(20, java.util.concurrent.TimeUnit.SECONDS)!!).apply { start(); join() }
        idle()
    }

    @Test
    fun handOverWithoutOlderAppDataIsOutdated() {
        val activity = start("via-secret")
        // No provider is registered, so the handover shows error_occurred at once, without
        // waiting.
        assertEquals(activity.getString(R.string.error_occurred), dialogTitle())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(R.id.navigation_register, activity.destination())
    }

    @Test
    fun handOverWaitsBehindTheLicence() {
        // clear() drops the licence acceptance stored in setUp, so routing stops on the licence
        // screen.
        BaseViewModel.settings(context).edit().clear().commit()
        olderApp()
        assertEquals(R.id.licenseFragment, start("via-secret").destination())
        // The handed-over secret is not held in the static field while the licence screen is
        // shown.
        assertNull(MigrationViewModel.secret)
    }

    @Test
    fun welcomeAnswersFidoRequests() {
        // The transport must run before makeCredential is called; tearDown stops it.
        FidoBleTransport.start()
        val activity = start()
        assertEquals(R.id.navigation_welcome, activity.destination())
        // makeCredential returns its answer object before the dialog is answered; the test reads
        // allowed only after pressing the dialog's positive button.
        val answer = FidoBleTransport.makeCredential("example.org", "Example", "alice", "Alice")!!
        idle()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(true, answer.allowed)

        activity.getStarted()
        assertEquals(R.id.navigation_register, activity.destination())
        // Once registration is shown, a new request gets null instead of an answer.
        assertNull(FidoBleTransport.makeCredential("example.org", "Example", "alice", "Alice"))
    }
}
