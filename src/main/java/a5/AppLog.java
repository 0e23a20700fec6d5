/*
 * Keeps a rolling in-memory event log and mirrors each entry to logcat. record appends a
 * timestamped line under the queue's lock, and text joins the lines under the same lock.
 */
package a5;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** The SDK's event log (the text that ZDefendTroubleshoot hands out); levels 1 = info, 3 = error. */
public class AppLog {
    private static final int MAX_LINES = 500;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    public static void record(String message) {
        record(message, 1);
    }

    public static void record(String message, int level) {
        // Level 3 or higher goes to logcat as ERROR; any other level, 2 included, goes as INFO.
        LogUtil.write(level >= 3 ? Log.ERROR : Log.INFO, "%s", message);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        synchronized (lines) {
            lines.add(stamp + (level >= 3 ? " E " : " I ") + message);
            // Adding the 501st line evicts the oldest, so at most 500 remain.
            if (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
    }

    public static String text() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }
}
