// Stand-in for the app-risk lookup service of the vendor's cloud: an HTTP server on 127.0.0.1 (a
// free port) that answers the rules RuleExecutor posts ({type: lookup|query|trending, query,
// count}) with {"apprisk_result": [...]} taken from its own list of apps.
package a5;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppRiskCloud {
    private final List<JSONObject> apps = new ArrayList<>();
    private final HttpServer server;

    AppRiskCloud() throws IOException, JSONException {
        app("com.example.flashlight.pro", "Flashlight Pro", 87.5, true, 940);
        app("com.example.notes", "Quick Notes", 12.0, true, 310);
        app("com.example.notes.sync", "Notes Sync Cloud", 41.5, true, 120);
        app("com.example.weather.radar", "Weather Radar Live", 63.0, false, 560);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/apprisk", this::handle);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apprisk";
    }

    void stop() {
        server.stop(0);
    }

    private void app(String namespace, String title, double risk, boolean hasReport, int trend) throws JSONException {
        apps.add(new JSONObject().put("namespace", namespace).put("title", title).put("risk", risk).put("has_report", hasReport)
                .put("market_url", "market://details?id=" + namespace).put("trend", trend));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                request.write(buffer, 0, n);
            }
            body = answer(new JSONObject(request.toString(StandardCharsets.UTF_8.name()))).toString();
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(JSONObject rule) throws JSONException {
        String type = rule.getString("type");
        String query = rule.optString("query");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject app : apps) {
            switch (type) {
                case "lookup":
                    if (app.getString("namespace").equals(query)) {
                        hits.add(app);
                    }
                    break;
                case "query":
                    if (app.getString("title").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                        hits.add(app);
                    }
                    break;
                case "trending":
                    hits.add(app);
                    break;
                default:
                    throw new IllegalArgumentException("unknown rule type " + type);
            }
        }
        if (type.equals("trending")) {
            hits.sort((a, b) -> b.optInt("trend") - a.optInt("trend"));
        }
        return new JSONObject().put("apprisk_result", new JSONArray(hits.subList(0, Math.max(0, Math.min(rule.optInt("count", 10), hits.size())))));
    }
}
