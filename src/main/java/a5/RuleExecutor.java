/*
 * Sends a rule as a JSON POST to the URL in its own "url" field and turns the reply into a
 * RuleResult. The caller blocks until the answer arrives or a timeout hits. execute makes the
 * request, and read drains whichever response stream applies.
 */
package a5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Runs a rule against the service at its "url": posts the rule as JSON and blocks for the answer. */
public class RuleExecutor {

    public static RuleResult execute(JSONObject rule) {
        String url = rule.optString("url");
        // A missing or empty url (optString gives "") ends here with an error and no network use.
        if (url.isEmpty()) {
            return new RuleResult("no service url for rule " + rule.optString("type"), "{}");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(rule.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up carry their body on the error stream, which may be null; read
            // turns null into an empty body.
            String body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Only 200 counts as success. Any other code, e.g. 204 or 404, becomes an error that
            // carries the code and body, with "{}" as the result.
            return code == HttpURLConnection.HTTP_OK ? new RuleResult(null, body) : new RuleResult("HTTP " + code + ": " + body, "{}");
        } catch (IOException e) {
            return new RuleResult(e.toString(), "{}");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
