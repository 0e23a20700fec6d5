/*
 * Runs app-risk lookups asynchronously. Each public method builds a JSON request with a type, a
 * count and, for the package and title lookups, a query, then adds the url from SettingsStore and
 * generateThreat false. The request goes to RuleExecutor inside DefendImpl.runInBackground, and
 * the RuleResult, wrapped in ZDefendAppriskResult, is posted to the callback on the main looper.
 * The three lookups differ only in type and query.
 */
package com.prinevia.api.v5;

import a5.SettingsStore;
import a5.RuleExecutor;
import a5.JsonWrapper;
import a5.DefendImpl;
import a5.RuleResult;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

public class ZDefendApprisk {

    /**
     * Read from SettingsStore on every lookup, so a changed URL applies to the next call; an empty
     * string is returned when the key is unset.
     */
    private static String apprisk_url() {
        return (String) SettingsStore.get("app_risk_lookup_url", "");
    }

    public static void lookupPackage(String packageName, int max_results, ZDefendAppriskCallback callback) {
        // Returns at once; the caller sees nothing until the callback fires.
        DefendImpl.runInBackground(() -> {
            JsonWrapper jsonCall = new JsonWrapper()
                    .putString("type", "lookup")
                    .putString("query", packageName);
            try {
                // count is set on the underlying JSONObject because only string and boolean puts
                // are used on the wrapper; if it fails, the request runs without count.
                jsonCall.json.put("count", max_results);
            } catch (JSONException e) {
                // Should never happen
            }
            RuleResult ruleResult = RuleExecutor.execute(
                    jsonCall.putString("url", apprisk_url())
                            .putBoolean("generateThreat", false)
                            .json
            );
            // Posting through a main-looper Handler makes onAppriskResult run on the main thread;
            // callback must be non-null.
            new Handler(Looper.getMainLooper()).post(() -> callback.onAppriskResult(new ZDefendAppriskResult(ruleResult)));
        });
    }

    public static void lookupByTitle(String titleName, int max_results, ZDefendAppriskCallback callback) {
        DefendImpl.runInBackground(() -> {
            JsonWrapper jsonCall = new JsonWrapper()
                    .putString("type", "query")
                    .putString("query", titleName);
            try {
                jsonCall.json.put("count", max_results);
            } catch (JSONException e) {
                // Should never happen
            }
            RuleResult ruleResult = RuleExecutor.execute(
                    jsonCall.putString("url", apprisk_url())
                            .putBoolean("generateThreat", false)
                            .json
            );
            new Handler(Looper.getMainLooper()).post(() -> callback.onAppriskResult(new ZDefendAppriskResult(ruleResult)));
        });
    }

    public static void lookupTrending(int max_results, ZDefendAppriskCallback callback) {
        DefendImpl.runInBackground(() -> {
            JsonWrapper jsonCall = new JsonWrapper()
                    .putString("type", "trending");
            try {
                jsonCall.json.put("count", max_results);
            } catch (JSONException e) {
                // Should never happen
            }
            RuleResult ruleResult = RuleExecutor.execute(
                    jsonCall.putString("url", apprisk_url())
                            .putBoolean("generateThreat", false)
                            .json
            );
            new Handler(Looper.getMainLooper()).post(() -> callback.onAppriskResult(new ZDefendAppriskResult(ruleResult)));
        });
    }
}
