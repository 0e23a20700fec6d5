/*
 * Checks where start-up navigation lands, which depends on the stored licence and usage-consent
 * flags and on whether the SDK holds accounts. start() sets a FragmentFactory that turns welcome
 * and home screens into empty fragments, so the licence screen and consent dialog are the only
 * real UI. destination() drains the main looper before reading the NavController. Tests click the
 * licence buttons or answer the consent dialog, then check the flags in BaseViewModel.settings,
 * AnalyticsTracker.enabled and the landing destination.
 */
package com.rsa.securidapp.view.ui

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import base.BaseViewModel
import com.rsa.mfasecuridlib.SdkFixture
import com.rsa.securidapp.HomeActivity
import com.rsa.securidapp.R
import lh.AnalyticsTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Start-up routing, the licence screen and the usage-consent dialog, through the host activity. */
@RunWith(RobolectricTestRunner::class)
class StartupFlowTest {
    /**
     * A getter, so each use calls BaseViewModel.settings again instead of holding one instance
     * made when the test class was built.
     */
    private val settings get() = BaseViewModel.settings(ApplicationProvider.getApplicationContext())

    @Before
    fun freshSdk() = SdkFixture.reset()

    /** Screens after the licence belong to other parts; here they are blank stand-ins. */
    private fun start(): HomeActivity {
        val controller = Robolectric.buildActivity(HomeActivity::class.java)
        // The factory must be in place before setup(), because setup creates the activity and its
        // navigation host. Fragments made before this point would be the real classes.
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(loader: ClassLoader, name: String): Fragment =
                if (name.contains(".welcome.") || name.contains(".home.")) Fragment() else super.instantiate(loader, name)
        }
        return controller.setup().get()
    }

    private fun HomeActivity.destination(): Int {
        // Navigation caused by clicks and dialog answers is posted to the main thread, so the
        // looper is idled first or the previous destination would be read.
        shadowOf(Looper.getMainLooper()).idle()
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.navController.currentDestination!!.id
    }

    private fun HomeActivity.click(id: Int) {
        findViewById<TextView>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the most recently shown dialog. The cast fails if that dialog is not an androidx
     * AlertDialog.
     */
    private fun consentDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun answerConsent(button: Int) {
        consentDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun freshInstallShowsLicenceThenConsentAndAllowMovesOn() {
        val activity = start()
        assertEquals(R.id.licenseFragment, activity.destination())
        // On a fresh install the key is absent, not merely false.
        assertNull(settings.all[BaseViewModel.KEY_LICENSE_ACCEPTED])

        activity.click(R.id.btnAccept)
        assertTrue(settings.getBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, false))
        // Accepting the licence is what brings up the consent dialog; it must be showing before it
        // is answered.
        val dialog = consentDialog()
        assertTrue(dialog.isShowing)
        answerConsent(AlertDialog.BUTTON_POSITIVE)

        assertTrue(settings.getBoolean(BaseViewModel.KEY_COLLECT_USAGE, false))
        assertTrue(AnalyticsTracker.enabled)
        assertEquals(R.id.navigation_welcome, activity.destination())
    }

    @Test
    fun denyingConsentStoresItAndMovesOn() {
        val activity = start()
        activity.click(R.id.btnAccept)
        answerConsent(AlertDialog.BUTTON_NEGATIVE)

        assertFalse(settings.getBoolean(BaseViewModel.KEY_COLLECT_USAGE, true))
        assertFalse(AnalyticsTracker.enabled)
        assertEquals(R.id.navigation_welcome, activity.destination())
    }

    @Test
    fun secondStartSkipsLicenceAndConsent() {
        // commit() writes synchronously, so both flags are stored before start() creates the
        // activity that reads them.
        settings.edit().putBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, true).putBoolean(BaseViewModel.KEY_COLLECT_USAGE, false).commit()
        assertEquals(R.id.navigation_welcome, start().destination())
    }

    @Test
    fun accountsOnTheDeviceLeadToTokenHome() {
        // With the licence and consent already answered, one token in the SDK is enough to send
        // start-up to token home instead of welcome.
        SdkFixture.add(SdkFixture.ctf("000123456789", SdkFixture.RFC_SEED, 30, 6, 0, 0, "", null), null)
        settings.edit().putBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, true).putBoolean(BaseViewModel.KEY_COLLECT_USAGE, false).commit()
        assertEquals(R.id.navigation_token_home, start().destination())
    }

    @Test
    fun acceptedLicenceWithUnansweredConsentStillAsks() {
        // The licence flag is stored as false, not absent, and still leads to the licence screen.
        // The consent flag was never written, so accepting still asks for consent.
        settings.edit().putBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, false).commit()
        val activity = start()
        assertEquals(R.id.licenseFragment, activity.destination())
        activity.click(R.id.btnAccept)
        assertTrue(consentDialog().isShowing)
    }

    @Test
    fun denyingLicenceStoresItAndClosesTheApp() {
        val activity = start()
        activity.click(R.id.btnDeny)
        assertFalse(settings.getBoolean(BaseViewModel.KEY_LICENSE_ACCEPTED, true))
        // Denying stores false and finishes the activity, rather than navigating anywhere.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksOpenTermsAndPrivacyPolicy() {
        val activity = start()
        val desc = activity.findViewById<TextView>(R.id.tvLicenseAgreementDesc)!!
        val text = desc.text as Spanned
        val opened = listOf(R.string.license_terms_of_service, R.string.license_privacy_policy).map { link ->
            val start = text.toString().indexOf(activity.getString(link))
            text.getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(desc)
            // nextStartedActivity takes the intents in the order they were started, so opened[0]
            // is the terms link and opened[1] is the privacy link.
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(Intent.ACTION_VIEW, opened[0].action)
        // The terms link is only checked to end in ".pdf", while the privacy link must equal its
        // string resource exactly.
        assertTrue(opened[0].dataString!!.endsWith(".pdf"))
        assertEquals(activity.getString(R.string.privacy_policy_link), opened[1].dataString)
    }
}
