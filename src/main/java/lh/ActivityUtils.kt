package lh

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.text.format.DateFormat
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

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

    /** Closes the soft keyboard over the screen, if it is open. */
    fun hideKeyboard(fragment: Fragment) {
        val view = fragment.activity?.currentFocus ?: fragment.view ?: return
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
