package viewmodel

import android.app.Activity
import android.content.Context
import base.BaseViewModel
import com.rsa.mfasecuridlib.MfaMigration
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.welcome.WelcomeFragment
import lh.DebugLogger

/**
 * The welcome screen's model: the app version, whether the older app's accounts wait to be moved
 * here, and set-up, which leads to registration or, with accounts on the device, to token home.
 */
class WelcomeViewModel : BaseViewModel() {

    fun logInfo(message: String) = DebugLogger.log(message)

    /** Migration is offered while the older app holds data and this device has no account yet. */
    fun observe(fragment: WelcomeFragment) {
        val context = fragment.requireContext()
        fragment.binding?.isMigrationNeeded = MfaMigration.isDataAvailable(context) && !hasAccounts(context)
    }

    fun getAppVersion(activity: Activity): String = activity.getString(
        R.string.app_version,
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
    )

    /** A token request is taken up from this screen only once there are accounts to answer it. */
    fun shouldProceed(context: Context?): Boolean = context != null && hasAccounts(context)

    /** The token asked for a sign-in challenge, as the signed-in screens answer it. */
    fun submitCredentials(challengeId: String, tokenId: String, extra: Any?) {
        logInfo("Auth challenge $challengeId answered with token $tokenId.")
    }

    fun startSetup(context: Context) = next(context)

    private fun hasAccounts(context: Context) = MfaSecurID.getInstance(context).authenticators.isNotEmpty()
}
