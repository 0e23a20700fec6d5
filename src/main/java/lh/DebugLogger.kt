package lh

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's debug log: logcat, and from [start] on the app's own log file, which the user can
 * e-mail from More. [debug] lines reach the file only while enhanced logs are on.
 */
object DebugLogger {
    private const val TAG = "Authenticator"
    private const val FILE_NAME = "app.log"

    @Volatile
    var enhanced = false

    @Volatile
    private var file: File? = null

    fun start(context: Context, enhanced: Boolean) {
        file = logFile(context)
        this.enhanced = enhanced
    }

    fun logFile(context: Context) = File(context.filesDir, FILE_NAME)

    fun log(message: String) {
        Log.d(TAG, message)
        write(TAG, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
        if (enhanced) write(tag, message)
    }

    @Synchronized
    private fun write(tag: String, message: String) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        file?.appendText("$stamp $tag: $message\n")
    }
}
