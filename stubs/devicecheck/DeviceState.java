/*
 * Part of the stand-ins for the device checks that can't be had here (the code-protection runtime
 * in stubs/protection, Play services' attestation in stubs/com/google/android/gms): the signs of a
 * rooted Android device that both look for.
 */
package devicecheck;

import android.os.Build;

import java.io.File;

public final class DeviceState {
    private static final String[] ROOT_FILES = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};

    private DeviceState() {
    }

    /** A system built with test keys, or an su binary or root manager on the system paths. */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
