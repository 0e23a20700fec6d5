package com.prinevia.api.v5;

import a5.ModuleRegistry;
import a5.SettingsStore;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to add a url to ZDefend's URL Whitelist.
 */
public class ZDefendUrlWhitelist {

    private static final String TAG = "ZDefendUrlWhitelist";

    /**
     * Clears all permanent urls whitelisted by the app
     */
    public static void clearWhitelist() {
        ModuleRegistry.getInstance().publish("com.prinevia.zwhitelist.clear", "{}");
    }

    /**
     * Adds a permanent URL to the whitelist. Empty values are ignored.
     * @param url The URL host name to be added to the whitelist.
     */
    public static void addWhitelistUrl(@NonNull String url) {
        // Null or empty input is dropped silently rather than rejected.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        JSONObject input = new JSONObject();
        // put throws only for a null key or a non-finite number, and neither can happen here, so
        // the exceptions are ignored.
        try { input.put("url", JSONObject.wrap(url)); } catch (JSONException ignored) {}
        try { input.put("is_permanent", true); } catch (JSONException ignored) {}

        // Nothing is returned to confirm that the entry was stored.
        ModuleRegistry.getInstance().publish("com.prinevia.zwhitelist.add_url", input.toString());
    }

    /**
     * JSONObject whitelist callback handler, see getWhitelist(WhitelistCallback)
     */
    public interface WhitelistCallback {
        void onWhitelist(@NonNull JSONObject list);
    }

    /**
     * Requests a JSONObject of permanently whitelisted host names.
     * <p>
     * @param callback The callback method.
     */
    public static void getWhitelist(@NonNull final WhitelistCallback callback) {

        // The stored list is read when the runnable runs on the main thread, not at call time. An
        // empty JSONObject is passed when nothing is stored.
        Runnable r = () -> {
            try {
                callback.onWhitelist((JSONObject) SettingsStore.get("com.prinevia.zwhitelist.permanent_urls", new JSONObject()));
            }
            catch (Exception e) {
                Log.e(TAG, "getWhitelist callback exception", e);
            }
        };
        new Handler(Looper.getMainLooper()).post(r);
    }

}
