/*
 * Static-only helpers, all native, that take a command string, tokens or push registration IDs,
 * most with a Context, plus a printf-style info method.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import z9.Loader;

public class ZipsHelper {
    static {
        Loader.l(87419907);
    }

    public static native void alertZcloudCommands(String cmd);
    public static native void sendAdalTokenToZcloud(Context context, String adalToken);
    public static native void sendAdmPushTokenToZcloud(Context context, String admRegistrationId);
    public static native void sendPushTokenToZcloud(Context context, String gcmRegistrationId);
    /**
     * Varargs, so a caller may pass no parameters and params is then an empty array, not null.
     */
    public static native void info(String format, Object... params);
}
