/*
 * Sends the SDK's messages to logcat under one tag.
 */
package a5;

import android.util.Log;

import java.util.Locale;

/** Logcat output of the SDK. */
public class LogUtil {
    private static final String TAG = "Prinevia";

    public static void error(String message, Exception e) {
        Log.e(TAG, message, e);
    }

    public static void write(int priority, String format, Object... args) {
        // Without arguments the format text is printed unformatted, so a literal % cannot break
        // it.
        Log.println(priority, TAG, args.length == 0 ? format : String.format(Locale.US, format, args));
    }
}
