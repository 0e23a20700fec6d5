package com.prinevia.api.v5;

import a5.DefendImpl;
import a5.JsonWrapper;
import a5.ModuleRegistry;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to logs and troubleshooting details of the SDK.
 */
public class ZDefendTroubleshoot {
    /** Receives the logs.  Runs on the main Looper. */
    public interface ZLogCallback {
        /**
         * @param log the log to receive
         */
        void onZLog(@NonNull String log);
    }

    /** Receives the logs.  Runs on the main Looper. */
    public interface ZLogTypeCallback {
        /**
         * @param log the log to receive
         * @param type the type of the log that was requested
         */
        void onZLog(@NonNull String log, ZLogType type);
    }

    /** Callback receiving results for a {@link ZDefendTroubleshoot#getTroubleshootDetails} call. */
    public interface TroubleshootDetailsCallback {
        /**
         * @throws JSONException if a string or object-based conversion fails
         * @param details a JSONArray of troubleshoot details
         */
        void onTroubleshootDetails(JSONArray details) throws JSONException;
    }

    /**
     * Requests the log of type {@link ZLogType#ZLOG_NORMAL}.
     */
    public static void getZLog(@NonNull ZLogCallback callback) {
        getZLog(callback, ZLogType.ZLOG_NORMAL);
    }

    /** Requests the log of the given type. For VPN and all logs, the VPN log is requested first.
     *
     * @param type specifies the type of log to access.
     */
    private static void getZLog(ZLogCallback callback, ZLogType type)
    {
        // "ZLOG_" has 5 characters, so ZLOG_VPN becomes "VPN" and ZLOG_ALL becomes "ALL".
        final String zt = type.name().substring(5);   // Strip "ZLOG_" from the name

        JSONObject object = new JSONObject();
        try {
            object.put("type", zt == null ? JSONObject.NULL : zt);
        } catch (JSONException ignored) {}
        String request = object.toString();
        // The VPN log request is sent directly on the caller's thread, before the text request is
        // posted.
        if (type == ZLogType.ZLOG_VPN || type == ZLogType.ZLOG_ALL) {
            ModuleRegistry.getInstance().request("com.prinevia.zvpn.public_log.request", "{}", null);
        }

        DefendImpl.post(
            () -> {
                ModuleRegistry.getInstance().request(
                    "com.prinevia.public_log.get.text",
                    request,
                    json -> {
                        JsonWrapper response = JsonWrapper.parse(json);
                        // A reply without "ZLOG" is delivered as an empty string.
                        final String log = (String) JsonWrapper.get(response.json, "ZLOG", "");

                        Runnable application =
                            () -> {
                                // Exceptions from the callback are logged so they do not escape
                                // the main-looper task.
                                try {
                                    callback.onZLog(log);
                                } catch (Exception e) {
                                    Log.e("ZDefendTroubleshoot", "getZLog callback exception", e);
                                }
                            };
                        new Handler(Looper.getMainLooper()).post(application);
                    });
            });
    }

    /** Requests the log of the given type. For VPN and all logs, the VPN log is requested first.
     *
     * @param type specifies the type of log to access.
     */
    public static void getZLog(@NonNull ZLogTypeCallback callback, ZLogType type)
    {
        // The typed callback receives the same type that was requested.
        getZLog(log -> callback.onZLog(log, type), type);
    }

    /**
     * An unparseable payload becomes a one-element array [{"key":"error","val":<exception text>}],
     * so the callback always receives an array.
     */
    private static void handleTroubleshootDetails(TroubleshootDetailsCallback callback, String json) throws JSONException {
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            JSONObject errval = new JSONObject();
            errval.put("key", "error");
            errval.put("val", e.toString());

            array = new JSONArray();
            array.put(errval);
        }

        final JSONArray details = array;
        Runnable app = () -> {
            // A JSONException thrown by the callback is caught and logged here, like any other
            // exception.
            try {
                callback.onTroubleshootDetails(details);
            } catch (Exception e) {
                Log.e("ZDefendTroubleshoot", "getTroubleshootDetails callback exception", e);
            }
        };

        new Handler(Looper.getMainLooper()).post(app);
    }

    /**
     * Collects diagnostics information from the SDK.
     *
     * @param callback the callback to use for success
     */
    public static void getTroubleshootDetails(@NonNull TroubleshootDetailsCallback callback) {
        DefendImpl.post(() -> {
            ModuleRegistry.getInstance().request("com.prinevia.advanced_troubleshoot.advanced_details", "{}",
                json -> handleTroubleshootDetails(callback, json));
        });
    }
}
