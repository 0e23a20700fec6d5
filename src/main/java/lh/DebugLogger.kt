package lh

import android.util.Log

/** The app's debug log. */
object DebugLogger {
    private const val TAG = "SecurID"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
