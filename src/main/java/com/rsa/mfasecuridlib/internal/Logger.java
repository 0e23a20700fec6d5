package com.rsa.mfasecuridlib.internal;

import android.util.Log;

/**
 * The SDK's log: every line names the class (tag) and the method it comes from.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String method) {
        Log.d(tag, method);
    }

    public static void debug(String tag, String method, String message) {
        Log.d(tag, method + ": " + message);
    }

    public static void warning(String tag, String method, String message) {
        Log.w(tag, method + ": " + message);
    }

    public static void error(String tag, String method, String message) {
        Log.e(tag, method + ": " + message);
    }

    public static void error(String tag, String method, Throwable throwable) {
        Log.e(tag, method, throwable);
    }
}
