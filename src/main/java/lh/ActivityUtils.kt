package lh

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.rsa.mfasecuridlib.authenticator.policy.FeaturePolicy
import com.rsa.securidapp.R
import hh.AuthenticatorRepository
import rg.BluetoothHelper
import java.io.File

/** The permissions the app-permission screen reports. */
enum class PermissionType { PUSH_NOTIFICATION, CAMERA, BLUETOOTH }

object ActivityUtils {
    /** Opens a web page or document in the app that handles it. */
    fun openUrl(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            DebugLogger.log("No app opens $url")
        }
    }

    /** Date and time in the user's formats, e.g. for the time a FIDO request came in. */
    fun formatDateTime(context: Context, millis: Long): String =
        DateFormat.getDateFormat(context).format(millis) + " " + DateFormat.getTimeFormat(context).format(millis)

    /** Lets the user pick the e-mail app for the given message. */
    fun startEmailIntent(fragment: Fragment, intent: Intent) {
        try {
            fragment.startActivity(Intent.createChooser(intent, null))
        } catch (e: ActivityNotFoundException) {
            DebugLogger.log("No app sends e-mail")
        }
    }

    /** Records the screen the user opened in the usage events. */
    fun attachAnalytics(fragment: Fragment) = AnalyticsTracker.trackEvent("SCREEN_VIEW", fragment.javaClass.simpleName)

    /** What a screen reader says for the view. */
    fun setAccessibilityText(view: TextView, text: String) {
        view.contentDescription = text
    }

    /** Opens an e-mail app with the log file attached (when there is one). */
    fun emailLogs(fragment: Fragment, log: File?) {
        val context = fragment.requireContext()
        val intent = Intent(Intent.ACTION_SEND).setType("message/rfc822")
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_logs_subject, context.getString(R.string.email_log_app_name)))
        if (log != null && log.exists()) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".logs", log))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startEmailIntent(fragment, intent)
    }

    /** FIDO over Bluetooth follows the Bluetooth permission, which the user switches on the app's settings page. */
    fun toggleFidoBle(context: Context) {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The system takes passkey (credential) providers from Android 14. */
    fun isPasskeySupported(context: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    fun isDarkTheme() = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES

    /** Whether the Bluetooth adapter is on; null without one. */
    fun isBluetoothOn(context: Context): Boolean? =
        context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled

    /** The device has Bluetooth LE and an account's tenant allows passkeys over it. */
    fun isFidoBleSupported(context: Context) = BluetoothHelper.getInstance().isBluetoothSupported(context) &&
        AuthenticatorRepository.getInstance().isFeatureEnabled(context, FeaturePolicy.Feature.FidoBle)

    fun isPermissionGranted(context: Context, type: PermissionType): Boolean {
        val permission = when (type) {
            PermissionType.PUSH_NOTIFICATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else return true
            PermissionType.CAMERA -> Manifest.permission.CAMERA
            PermissionType.BLUETOOTH -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun showToast(activity: Activity, message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    /** The name of the device the app's binding belongs to. */
    fun getBindingName(): String? = Build.MODEL

    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    fun hideKeyboard(view: View) {
        view.context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Closes the soft keyboard over the screen, if it is open. */
    fun hideKeyboard(fragment: Fragment) {
        hideKeyboard(fragment.activity?.currentFocus ?: fragment.view ?: return)
    }

    /** Whether the device has a connected network. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Accounts registered with the cloud are removed on the server too, so removing one needs the
     * network.
     */
    fun isNetworkCheckEnabled() = true

    /** Shows [text] with its part [linkPart] (matched ignoring case) as a link to [url]. */
    fun setHyperlinkText(view: TextView?, text: String, linkPart: String, url: String, context: Context) {
        val start = text.lowercase().indexOf(linkPart.lowercase())
        val spannable = SpannableString(text)
        if (start >= 0) {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    (context as? Activity)?.let { openUrl(it, url) }
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = context.getColor(R.color.teal_200)
                    ds.isUnderlineText = false
                }
            }, start, start + linkPart.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        view?.movementMethod = LinkMovementMethod.getInstance()
        view?.text = spannable
    }
}
