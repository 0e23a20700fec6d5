/*
 * Reports whether the app is exempt from battery optimizations or held in a restrictive standby
 * state. It builds the settings intent that asks the user for that exemption.
 * hasRequestedWhitelist checks the request count ZPermissionChecker logs under
 * BATTERY_WHITELIST_PERMISSION. When KnoxManager reports an activated device, isWhitelisted also
 * tries to add the package to the exemption list itself, so a check can change device state.
 */
package com.prinevia.zdetection.utils;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zlog.ZLog;

/**
 * Checking if the application is subject App Standby and Doze Mode.
 * Request to be white listed.
 * Check if white listed.
 */
public class ZBatteryManager {
    public static final String TAG = "ZBatteryManager:";

    /**
     * A pseudo-permission name, not a platform permission; ZPermissionChecker maps it to
     * isWhitelisted and counts requests under it.
     */
    public static final String BATTERY_WHITELIST_PERMISSION = "prinevia.mock.permission.battery";

    public Context appContext;

    public ZBatteryManager(Context app) {
        appContext = app;
    }

    private void info(String fmt, Object ... args) {
        ZLog.i(TAG + fmt, args);
    }

    /**
     * Returns null at API 22 and below, where the exemption request action does not exist. The
     * package: URI makes the settings dialog target this app.
     */
    public Intent getRequestIntent(Context context, boolean withPackage)
    {
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent intent =new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            return intent;
        }
        return null;
    }

    /**
     * Becomes true once incrementPermissionRequestCount has stored at least one request for the
     * battery key; that write runs on a background thread, so it can lag briefly.
     */
    public boolean hasRequestedWhitelist() {
        int count = ZPermissionChecker.getPermissionRequestCount(appContext, BATTERY_WHITELIST_PERMISSION);
        return  count > 0;
    }

    public boolean isAppRestricted() {
        boolean appRestricted = false;
        boolean appInactive = false;
        int bucket = 0;
        // Before API 23 neither check exists and the app is reported unrestricted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UsageStatsManager usm = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm!=null) {
                appInactive = usm.isAppInactive(appContext.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    bucket = usm.getAppStandbyBucket();
                    // Standby bucket values grow with restriction, so this catches the rare bucket
                    // and anything stricter; active, working set and frequent fall below it.
                    // Before API 28 only isAppInactive counts.
                    if (bucket >= UsageStatsManager.STANDBY_BUCKET_RARE) {
                        appRestricted = true;
                    } else {
                        appRestricted = false;
                    }
                } else {
                    appRestricted = false;
                }
            }
        }
        // restricted when in a rare or lower standby bucket, or when the app is inactive
        return appRestricted || appInactive;
    }

    public boolean isWhitelisted() {

        boolean whiteListed = false;

        // Below API 23, or with no PowerManager, the app is treated as whitelisted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                whiteListed = pm.isIgnoringBatteryOptimizations(appContext.getPackageName());
            } else {
                whiteListed = true;
            }
        } else {
            whiteListed = true;
        }

        // Runs only when the app is not already exempt and KnoxManager reports activation; a
        // successful add is reported as whitelisted without re-reading PowerManager.
        if (KnoxManager.isKnoxDevice() && !whiteListed && KnoxManager.isActivated(appContext)) {
            if (KnoxManager.addPackageToBatteryOptimizationWhiteList(appContext, appContext.getPackageName())) {
                whiteListed = true;
            }
        }

        return whiteListed;
    }

    /**
     * Defaults to false when the stat has never been stored.
     */
    public boolean shouldBeWhitelisted() {
        return ZipsStatistics.getBooleanStat("STAT_BATTERY_SHOULD_WHITELIST", false);
    }

}
