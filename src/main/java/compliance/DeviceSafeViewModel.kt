package compliance

import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.lifecycle.ViewModel
import com.rsa.securidapp.R
import lh.AnalyticsTracker
import lh.DebugLogger
import java.io.IOException

/** The device-not-compliant screen's model: its usage events, its log lines and the e-mail with the app's log. */
class DeviceSafeViewModel : ViewModel() {

    fun logEvent(event: String) = AnalyticsTracker.trackEvent(event)

    fun log(message: String) = DebugLogger.log(message)

    /** An e-mail carrying this process's log, for the user to send to support. */
    fun emailLogsIntent(context: Context): Intent = Intent(Intent.ACTION_SEND)
        .setType("message/rfc822")
        .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.device_safe_email_subject, context.getString(R.string.app_name)))
        .putExtra(Intent.EXTRA_TEXT, readLog())

    private fun readLog(): String = try {
        Runtime.getRuntime().exec(arrayOf("logcat", "-d", "--pid=${Process.myPid()}"))
            .inputStream.bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        DebugLogger.log("The log can't be read: ${e.message}")
        ""
    }
}
