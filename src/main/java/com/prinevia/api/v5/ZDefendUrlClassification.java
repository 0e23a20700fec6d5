package com.prinevia.api.v5;

import a5.DefendImpl;
import a5.ModuleRegistry;
import a5.ThreatImpl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Api for classifying URLs
 */

public class ZDefendUrlClassification {

    private static final String TAG = "ZDefendUrlClassification";

    /**
     * Check if a URL should be blocked based on ZDefend policy.
     * <p>
     * @param url The URL to be checked. Only http and https URLs with a host are accepted.
     * @param callback Callback used to deliver the ZDefend result to the
     *        client on the main thread, together with an error if one occurred.
     */
    public static void classifyUrl(@NonNull final String url, ZDefendUrlClassificationCallback callback) {

        // Report invalid URL up the stack
        try {
            // new URL rejects a string with no known protocol, and toURI rejects one that is not a
            // valid URI; both end up in the catch below.
            final URI uri = new URL(url).toURI();

            // The scheme is lower-cased so that "HTTP" and "Https" pass the check. A missing
            // scheme becomes empty and is rejected.
            final String scheme = (uri.getScheme() != null) ? uri.getScheme().toLowerCase() : "";
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IllegalArgumentException("Invalid URL scheme");
            }

            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                throw new IllegalArgumentException("Invalid URL host");
            }
        } catch (Exception e) {
            // Every failure, including the two checks above, reaches the caller as
            // IllegalArgumentException before any work is queued.
            throw new IllegalArgumentException(e.getMessage());
        }

        DefendImpl.execute(() -> {

            JSONObject jRequest = new JSONObject();

            String errorString = null;
            ZDefendThreat threat = null;
            try {
                jRequest.put("url", url);

                final AtomicReference<String> responseString = new AtomicReference<>("");

                // The reply is read as soon as request returns. If nothing was set during the
                // call, the initial value fails to parse and is reported as the error.
                ModuleRegistry.getInstance().request("com.prinevia.api.internal.scan_url",
                    jRequest.toString(), resultMessage -> responseString.set(resultMessage));

                final JSONObject jResult = new JSONObject(responseString.get());

                // An error wins over a threat. A reply with none of these keys gives no threat and
                // no error, which the result reports as safe.
                if (jResult.has("error")) {

                    errorString = jResult.getString("error");
                }
                else if (jResult.has("status") && "no_listeners".equals(jResult.getString("status"))) {
                    errorString = "no_listeners";
                }
                else if (jResult.has("threat")) {

                    threat = new ThreatImpl(jResult.getJSONObject("threat"));
                }
            } catch (Exception e) {
                // From here on, failures reach the callback as an Exception, never the caller.
                errorString = e.toString();
            }

            final ZDefendThreat finalThreat = threat;
            final Exception finalError = (errorString != null) ? new Exception(errorString) : null;

            // The callback always runs on the main thread, even on error. Anything it throws is
            // logged, not propagated.
            Runnable r = () -> {
                try {
                    callback.onUrlClassificationResult(new ZDefendUrlClassificationResult(url, finalThreat), finalError);
                }
                catch (Exception e) {
                    Log.e(TAG, "callback exception", e);
                }
            };
            new Handler(Looper.getMainLooper()).post(r);
        });
    }

    /**
     * Enable M-TD mitigation for Web Threats.
     */
    public static void mitigateWebThreats() {
        DefendImpl.mitigateWebThreats();
    }

}
