package com.rsa.securidapp.view.ui.qrScanner

import android.content.Context
import android.net.Uri
import lh.AnalyticsTracker
import xh.RegisterViewModel

/**
 * The QR scanner's model: what a scanned code is (a sign-in request of an account here, a token
 * link, a passkey link, an account's registration QR code) and the registration or import it leads
 * to, as on the add-account screen.
 */
class QRChallengeViewModel : RegisterViewModel() {

    fun logEvent(event: String, tag: String) = AnalyticsTracker.trackEvent(event, tag)

    fun trackPage(page: String) = AnalyticsTracker.trackEvent(page)

    /** A registration QR code: the server's address with the registration code (and access PIN). */
    fun isValidRegistrationQr(code: String): Boolean {
        val uri = Uri.parse(code.trim())
        return uri.isHierarchical && (uri.scheme == "http" || uri.scheme == "https") && uri.host != null &&
            !uri.getQueryParameter(REGISTRATION_CODE).isNullOrEmpty()
    }

    /** An account is on this device already: adding one more counts as an authentication flow. */
    fun shouldLaunchAuthFlow() = sdk().authenticators.isNotEmpty()

    fun processRegistrationQr(context: Context, code: String) {
        val uri = Uri.parse(code.trim())
        registerWithCode(
            context, uri.getQueryParameter(REGISTRATION_CODE).orEmpty(), uri.getQueryParameter(ACCESS_PIN).orEmpty(),
            uri.buildUpon().clearQuery().build().toString()
        )
    }

    companion object {
        private const val REGISTRATION_CODE = "registrationCode"
        private const val ACCESS_PIN = "accessPin"
    }
}
