package lh

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat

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
}
