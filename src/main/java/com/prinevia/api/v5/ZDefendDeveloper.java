package com.prinevia.api.v5;

import a5.DefendImpl;
import a5.ModuleRegistry;
import a5.SettingsStore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZDefendDeveloper {
    /**
     * Removes simulated threats.
     */
    public static void mitigateSimulatedThreats() {
        // The message carries an empty JSON object as its payload.
        DefendImpl.runInBackground(() -> ModuleRegistry.getInstance().send("com.prinevia.api.internal.remove_simulated_threats", "{}"));
    }

    /**
     * Sets the "current" rule set to either beta or production.
     */
    public static void setRuleLevel(ZDefendRuleLevel ruleLevel) {
        // Any value other than BETA, including null, stores "production".
        DefendImpl.runInBackground(() -> SettingsStore.setField("com.prinevia.zdd.rule_level", "advcfg", ruleLevel == ZDefendRuleLevel.BETA ? "beta" : "production"));
    }

    /**
     * Allows the simulation of a threat using legacy threat IDs, with optional forensic data.
     */
    public static void simulateTestThreat(int threatID, @Nullable JSONObject forensic) {
        // The payload is built on the calling thread; only the send is deferred. If building
        // fails, nothing is sent.
        try {
            JSONObject testParam = new JSONObject();
            testParam.put("legacyThreatId", threatID);
            if (forensic != null) {
                // Forensic data is sent as a serialized string, not as a nested object.
                testParam.put("forensicJson", forensic.toString());
            }
            DefendImpl.runInBackground(() -> {
                ModuleRegistry.getInstance().send("com.prinevia.api.internal.simulate_threat", testParam.toString());
            });
        } catch (JSONException e) {}
    }

    public interface RegisteredLinkedFunctionsCallback {
        /**
         * The linked function registrations known to this device. Callback fires on the main thread.
         */
        void onGetRegisteredLinkedFunctions(@NonNull List<ZLinkedFunctionRegistrationV2> linkedFunctionRegistations);
    }

    /**
     * Will return a list of the currently known registered linked functions on this device.
     */
    public void getRegisteredLinkedFunctions(RegisteredLinkedFunctionsCallback callback) {
        DefendImpl.runInBackground(() -> {
            List<ZLinkedFunctionRegistrationV2> linkedFunctions = ZLinkedFunctionRegistrationV2.getAll();
            new Handler(Looper.getMainLooper()).post(() -> callback.onGetRegisteredLinkedFunctions(linkedFunctions) );
        });
    }

    public enum ZDefendRuleLevel {
        BETA,
        PRODUCTION
    }
}
