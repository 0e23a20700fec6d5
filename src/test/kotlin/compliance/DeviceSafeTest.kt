/*
 * Launches HomeActivity under Robolectric with the welcome and home screens blanked, accepts the
 * licence and the usage dialog through their buttons, and checks where start-up routing ends.
 * ShadowBuild.setTags("test-keys") makes routing end on navigation_device_safe with one
 * DeviceRootedDialog tagged DEVICE_NOT_COMPLIANT_TAG; without it routing reaches welcome. Each
 * test starts from SdkFixture.reset(); blocker() holds the checks shared by the rooted cases and
 * returns the dialog for clicking.
 */
package compliance

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.fragment.NavHostFragment
import com.rsa.mfasecuridlib.SdkFixture
import com.rsa.securidapp.HomeActivity
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.deviceSafe.DeviceSafeFragment.Companion.DEVICE_NOT_COMPLIANT_TAG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild

/** The start-up routing on a device that the protection runtime (its stand-in) finds rooted, or clean. */
@RunWith(RobolectricTestRunner::class)
class DeviceSafeTest {

    @Before
    fun freshSdk() = SdkFixture.reset()

    /** Screens past the start-up routing belong to other parts; here they are blank. */
    private fun launch(): ActivityController<HomeActivity> {
        val controller = Robolectric.buildActivity(HomeActivity::class.java)
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(loader: ClassLoader, name: String): Fragment =
                if (name.contains(".welcome.") || name.contains(".home.")) Fragment() else super.instantiate(loader, name)
        }
        // Idling after setup lets start-up routing settle before the test looks for the licence
        // screen or the blocker.
        return controller.setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun navHost(activity: HomeActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    /** The licence is accepted and usage collection allowed, as a user does on the first start. */
    private fun acceptLicense(activity: HomeActivity) {
        val host = navHost(activity)
        // The accept button is in the nav host's current view, which is the licence screen on a
        // first start.
        host.requireView().findViewById<Button>(R.id.btnAccept)!!.performClick()
        idle()
        // Accepting opens a dialog fragment tagged collect_usage; its positive button allows usage
        // collection, completing first-start acceptance.
        val usage = host.childFragmentManager.findFragmentByTag("collect_usage") as DialogFragment
        (usage.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)!!.performClick()
        idle()
    }

    private fun blocker(activity: HomeActivity): AlertDialog {
        val host = navHost(activity)
        assertEquals(R.id.navigation_device_safe, host.navController.currentDestination?.id)
        // Counting fragments by tag, rather than finding one, catches a second blocker added on
        // top of the first, as could happen after recreation.
        val dialogs = host.childFragmentManager.fragments.filter { it.tag == DEVICE_NOT_COMPLIANT_TAG }
        assertEquals(1, dialogs.size)
        val dialog = (dialogs[0] as DeviceRootedDialog).dialog as AlertDialog
        assertTrue(dialog.isShowing)
        return dialog
    }

    @Test
    fun rootedDeviceOpensOnTheBlockerAndCloseFinishes() {
        ShadowBuild.setTags("test-keys")
        val first = launch()
        acceptLicense(first.get())
        blocker(first.get())
        // The licence acceptance stored by the first run remains, so the second launch needs no
        // acceptLicense.
        first.pause().stop().destroy()

        // The next start goes from the home router straight to the blocker.
        val activity = launch().get()
        // The blocker's positive button must finish the activity.
        blocker(activity).getButton(AlertDialog.BUTTON_POSITIVE)!!.performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cleanDeviceGoesOnToRegistration() {
        val activity = launch().get()
        acceptLicense(activity)
        assertEquals(R.id.navigation_welcome, navHost(activity).navController.currentDestination?.id)
    }

    @Test
    fun blockerSurvivesRotationOnceWithItsButtons() {
        ShadowBuild.setTags("test-keys")
        val controller = launch()
        acceptLicense(controller.get())
        // recreate() destroys and rebuilds the activity as on rotation; blocker() then requires
        // the restored dialog to be the only one and showing.
        controller.recreate()
        idle()
        val activity = controller.get()
        val dialog = blocker(activity)

        // The neutral button must start a chooser around an ACTION_SEND intent with the subject
        // "Authenticator logs", and leave the blocker showing and the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)!!.performClick()
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals("Authenticator logs", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)

        // The positive button still finishes the activity from the recreated dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!.performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
