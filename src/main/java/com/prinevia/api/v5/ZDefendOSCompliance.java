package com.prinevia.api.v5;

import a5.DefendImpl;
import a5.JsonWrapper;
import a5.ModuleRegistry;
import a5.ThreatSeverityParser;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

/** Provides methods for retrieving OS Compliance information. */
public class ZDefendOSCompliance {

    /** Callback for a Grace Period request, delivered on the main looper. */
    public interface ZDefendOSGracePeriodCallback {
        /**
         * @param days the remaining Dangerous Development grace days, -1 if none were reported
         * @param severity the Out Of Compliance severity
         */
        void onGracePeriodResult(double days, ZDefendThreat.ZThreatSeverity severity);
    }

    /**
     * Requests the remaining Dangerous Development (DD) grace days and the Out Of Compliance (OOC)
     * severity.
     *
     * The DD grace days are reported as a double; -1 is used when no value was returned.
     *
     * The reported OOC severity is the greater of the upgradable and non-upgradable OOC
     * severities.
     */
    public static void fetchGracePeriodDaysRemaining(@NonNull ZDefendOSGracePeriodCallback callback)
    {
        // The request runs in a task posted through DefendImpl, and the result is delivered on the
        // main looper.
        DefendImpl.post(
            () -> {
                AtomicReference<String> reply = new AtomicReference<>("");
                ModuleRegistry.getInstance().request(
                    "com.prinevia.api.os_grace_period", "{}", reply::set);

                JsonWrapper response = JsonWrapper.parse(reply.get());
                // A missing days value becomes -1.0, and missing severities default to "HIDDEN"
                // before parsing, so the callback always receives both values.
                double days =
                    (Double) JsonWrapper.get(response.json, "dd_grace_days_remaining", -1.0);
                ZDefendThreat.ZThreatSeverity ooc1 =
                    ThreatSeverityParser.parse(
                        (String) JsonWrapper.get(response.json, "ooc_upgradable_severity", "HIDDEN"));
                ZDefendThreat.ZThreatSeverity ooc2 =
                    ThreatSeverityParser.parse(
                        (String) JsonWrapper.get(response.json, "ooc_nonupgradable_severity", "HIDDEN"));

                // pick the greater of the two OOC severities.
                ZDefendThreat.ZThreatSeverity ooc = ooc1.compareTo(ooc2) > 0 ? ooc1 : ooc2;

                // The callback runs on the main looper, not on the thread that made the request.
                Runnable application = () -> callback.onGracePeriodResult(days, ooc);
                new Handler(Looper.getMainLooper()).post(application);
        });
    }
}
