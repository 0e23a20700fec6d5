/*
 * Decides from stored boolean flags in ZipsStatistics whether the local VPN should be running, and
 * pushes ZVpnService toward that state. applyPolicy asks shouldBeRunning, which combines the
 * feature flags, the user-control setting and either the user toggle or the auto-start flag. It
 * then requests VPN permission, starts, stops or just disables the feature, depending on whether
 * the service is already running.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.Intent;

import com.prinevia.StartVpnRunnable;
import com.prinevia.StopVpnRunnable;
import com.prinevia.VpnPermissionCallback;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;

public class VpnUtil {
    /**
     * Four cases: wanted and not running asks for permission; wanted and running runs
     * StartVpnRunnable on the service; unwanted and not running only clears the feature flag;
     * unwanted and running runs StopVpnRunnable.
     */
    public static void applyPolicy(Context context) {
        if (VpnUtil.shouldBeRunning()) {
            if (!ZVpnService.isRunning()) {

                ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG,
                        "Requesting VPN permission. VpnUtil - enable phishing.");

                // The justification intent goes only with the first request: once
                // STAT_VPN_JUSTIFICATION_SHOWN is true, null is passed instead.
                boolean justificationShown = ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false);
                Intent intent = justificationShown ? null : ZDetectionInternal.getConfiguration().getJustificationIntent(context);
                ZVpnService.enableLocalVpnAndAskPermission(context, new VpnPermissionCallback(), intent);
            } else {
                ZVpnService.runOnVpnService(context, new StartVpnRunnable());
            }
        } else {
            if (!ZVpnService.isRunning()) {
                ZVpnService.setVpnFeatureEnabled(false);
            } else {
                ZVpnService.runOnVpnService(context, new StopVpnRunnable());
            }
        }
    }

    public static boolean allowUserControl() {
        return ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", true);
    }

    public static boolean hasUserToggledOnVpn() {
        // Until the user flag is stored, the auto-start flag supplies the answer, so a user who
        // never toggled follows shouldAutoStart.
        return ZipsStatistics.getBooleanStat("STAT_VPN_USER_ENABLED", shouldAutoStart());
    }

    public static boolean isContentFilterEnabled() {
        return ZipsStatistics.getBooleanStat("STAT_CONTENT_FILTER_ENABLED", false);
    }

    public static boolean isPhishingSharingEnabled() {
        return ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", false);
    }

    /**
     * The VPN feature counts as enabled when either the phishing flag or the content filter flag
     * is set.
     */
    public static boolean isVpnFeatureEnabled() {
        return ZipsStatistics.getBooleanStat("STAT_PHISHING_FEATURE_ENABLED", false)
                || ZipsStatistics.getBooleanStat("STAT_CONTENT_FILTER_ENABLED", false);
    }

    public static boolean shouldAutoStart() {
        return ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false);
    }

    /**
     * Example: feature enabled, user control allowed, no user flag stored and auto-start true
     * gives true through the hasUserToggledOnVpn default. With user control off, only the
     * auto-start flag decides.
     */
    public static boolean shouldBeRunning() {
        if (VpnUtil.isVpnFeatureEnabled()) {
            if (VpnUtil.allowUserControl()) {
                if (VpnUtil.hasUserToggledOnVpn()) {
                    return true;
                }
            } else {
                if (VpnUtil.shouldAutoStart()) {
                    return true;
                }
            }
        }
        return false;
    }
}
