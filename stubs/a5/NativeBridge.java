// Stand-in for the SDK's native, cloud-backed engine behind the bus (a5.NativeBridge is its JNI
// side). load() registers it on the topics it serves; it answers from its own state: dangerous
// hosts for URL classification, the URL whitelist, Wi-Fi threat points, its logs, an OS-compliance
// grace policy, simulated threats (kept in ZDetectionProvider) and tenant logins. The licence
// server behind it always refuses, so the SDK and its tenants never log in. It starts the app-risk
// cloud stand-in (AppRiskCloud) and points the setting app_risk_lookup_url at it.
package a5;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.prinevia.api.v5.ZDefendVpn;
import com.prinevia.config.Version;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.service.ZVpnApi;
import com.prinevia.zdetection.service.ZVpnService;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeBridge {
    public static NativeBridge instance;

    private static final String PERMANENT_URLS = "com.prinevia.zwhitelist.permanent_urls";
    private static final String OUT_OF_COMPLIANCE_SINCE = "com.prinevia.engine.ooc_since";
    /** OS-compliance policy: the lowest OS level allowed and the days of grace after the device is first found below it. */
    private static final int MIN_OS_SDK = 36;
    private static final double GRACE_DAYS = 30;

    private interface Handler {
        void handle(String payload, ZAuxiliary reply) throws Exception;
    }

    private final Context context;
    private final List<Handle> handles = new ArrayList<>();
    private final Map<String, JSONObject> dangerousHosts = new ConcurrentHashMap<>();
    private final Set<String> sessionWhitelist = ConcurrentHashMap.newKeySet();
    private final JSONArray wifiPoints = new JSONArray();
    private final Map<String, String> tenants = new ConcurrentHashMap<>();
    private final List<String> simulatedThreats = new CopyOnWriteArrayList<>();
    private final StringBuilder vpnLog = new StringBuilder();
    private AppRiskCloud appRiskCloud;
    private volatile boolean userToggledVpn;

    /** Starts the engine for the app (replacing one started before). */
    public static synchronized void load(Context context) {
        if (instance != null) {
            instance.unload();
        }
        instance = new NativeBridge(context);
    }

    /** An event from the Java side into the engine's bus. */
    public void synthesis_fabric(String topic, String json) {
        ModuleRegistry.getInstance().publish(topic, json);
    }

    private NativeBridge(Context context) {
        this.context = context;
        try {
            dangerous("login-verify.test", "zphish_credential_harvest", "CRITICAL", "Phishing");
            dangerous("secure-bank-update.test", "zphish_bank_impersonation", "CRITICAL", "Phishing");
            dangerous("free-apk-mirror.test", "zmalware_distribution", "ELEVATED", "Malware");
            wifiPoint("wz-1", 40.7580, -73.9855, "TimesSquare_Free", "02:1a:11:f0:00:01", true, 37, "ELEVATED");
            wifiPoint("wz-2", 40.7061, -74.0087, "CafeGuest", "02:1a:11:f0:00:02", true, 12, "CRITICAL");
            wifiPoint("wz-3", 51.5033, -0.1196, "Riverside-WiFi", "02:1a:11:f0:00:03", false, 5, "ELEVATED");
            appRiskCloud = new AppRiskCloud();
            SettingsStore.set("app_risk_lookup_url", appRiskCloud.url());
        } catch (JSONException | IOException e) {
            AppLog.record("engine state failed: " + e, 3);
        }

        on("com.prinevia.api.login", (p, r) -> AppLog.record("login refused by the licence server: " + licenceServer(new JSONObject(p)), 3));
        on("com.prinevia.api.logout", (p, r) -> {
            tenants.clear();
            AppLog.record("logged out");
            ModuleRegistry.getInstance().publish("com.prinevia.loggedout", "{}");
        });
        on("com.prinevia.api.internal.scan_url", this::scanUrl);
        on("com.prinevia.zwhitelist.add_url", (p, r) -> {
            JSONObject in = new JSONObject(p);
            String host = hostOf(in.getString("url"));
            if (in.optBoolean("is_permanent")) {
                SettingsStore.setField(PERMANENT_URLS, host, String.valueOf(System.currentTimeMillis()));
            } else {
                sessionWhitelist.add(host);
            }
            AppLog.record("whitelisted " + host);
        });
        on("com.prinevia.zwhitelist.clear", (p, r) -> {
            SettingsStore.set(PERMANENT_URLS, new JSONObject());
            AppLog.record("permanent whitelist cleared");
        });
        on("com.prinevia.securewebapi.allow_end_user_control", (p, r) -> r.onReply("true"));
        on("com.prinevia.securewebapi.has_user_never_toggled_vpn", (p, r) -> r.onReply(String.valueOf(!userToggledVpn)));
        on("com.prinevia.zvpn.is_running", (p, r) -> r.onReply(String.valueOf(vpnRunning())));
        on("com.prinevia.securewebapi.user_enabled.update", (p, r) -> {
            userToggledVpn = true;
            AppLog.record("user " + ("true".equals(p) ? "enabled" : "disabled") + " the VPN");
            if ("true".equals(p)) {
                ZVpnService.start(context);
            } else {
                ZVpnApi api = ZVpnService.runningVpnApi;
                if (api != null) {
                    api.stop();
                }
                VpnInternal.shutdown();
            }
        });
        on("com.prinevia.zvpn.get_name_servers", (p, r) -> r.onReply(new JSONObject(p).optJSONArray("dnsServers").toString()));
        on("com.prinevia.zvpn.public_log.request", (p, r) -> {
            synchronized (vpnLog) {
                vpnLog.append(ZVpnApi.takeLog());
            }
        });
        on("com.prinevia.public_log.get.text", (p, r) -> r.onReply(new JSONObject().put("ZLOG", log(new JSONObject(p).getString("type"))).toString()));
        on("com.prinevia.advanced_troubleshoot.advanced_details", (p, r) -> r.onReply(troubleshootDetails().toString()));
        on("com.prinevia.dangerzone.evaluate", this::threatZones);
        on("com.prinevia.api.os_grace_period", (p, r) -> r.onReply(gracePeriod().toString()));
        on("com.prinevia.api.os_grace_period.multi_tenant", (p, r) ->
                r.onReply(tenants.containsValue(new JSONObject(p).optString("license_key")) ? gracePeriod().toString() : "{}"));
        on("com.prinevia.api.multi_tenant.login", (p, r) ->
                r.onReply(new JSONObject().put("error", "tenant login refused: " + licenceServer(new JSONObject(p))).toString()));
        on("com.prinevia.api.deregister.multi_tenant", (p, r) -> tenants.remove(new JSONObject(p).optString("login_id")));
        on("com.prinevia.api.multi_tenant.tracking_id.set", (p, r) ->
                AppLog.record("tracking ids " + (tenants.containsValue(new JSONObject(p).optString("license_key")) ? "set" : "dropped: tenant not logged in")));
        on("com.prinevia.api.internal.simulate_threat", this::simulateThreat);
        on("com.prinevia.api.internal.remove_simulated_threats", (p, r) -> {
            ContentValues values = new ContentValues();
            values.put("mitigated", 1);
            values.put("mitigatedTime", System.currentTimeMillis());
            for (String uuid : simulatedThreats) {
                context.getContentResolver().update(Uri.withAppendedPath(ZDetectionProvider.getContentUriThreats(context), "uuid/" + uuid), values, null, null);
            }
            AppLog.record(simulatedThreats.size() + " simulated threats mitigated");
            simulatedThreats.clear();
        });
        on("com.prinevia.permission.denied", (p, r) -> AppLog.record("permission denied: " + new JSONObject(p).optString("permission_type"), 3));
        on("com.prinevia.zvpn.mitigateLinkVerificationDisabledThreat", (p, r) -> AppLog.record("link verification threat mitigated"));
    }

    private void unload() {
        for (Handle handle : handles) {
            ModuleRegistry.getInstance().unregister(handle);
        }
        if (appRiskCloud != null) {
            appRiskCloud.stop();
        }
    }

    private void on(String topic, Handler handler) {
        handles.add(ModuleRegistry.getInstance().register(topic, (t, payload, reply) -> {
            try {
                handler.handle(payload, reply);
            } catch (Exception e) {
                AppLog.record(topic + " failed: " + e, 3);
                try {
                    reply.onReply(new JSONObject().put("error", e.toString()).toString());
                } catch (JSONException ignored) {
                }
            }
        }));
    }

    /** The licence server: it never accepts a licence. */
    private static String licenceServer(JSONObject login) {
        return "licence not accepted" + (login.optString("endpoint_domain").isEmpty() ? "" : " at " + login.optString("endpoint_domain"));
    }

    private void dangerous(String host, String internalName, String severity, String category) throws JSONException {
        dangerousHosts.put(host, new JSONObject().put("internalName", internalName).put("severity", severity)
                .put("category", new JSONObject().put("localized_category_name", category)));
    }

    private void wifiPoint(String id, double lat, double lon, String ssid, String bssid, boolean open, int users, String severity) throws JSONException {
        JSONObject detail = new JSONObject().put("count", users / 4 + 1).put("threatId", 4).put("threatName", "NETWORK_MITM")
                .put("time", "2025-05-0" + (wifiPoints.length() + 1) + "T10:00:00Z").put("severity", severity);
        wifiPoints.put(new JSONObject().put("id", id).put("gpsLatitude", lat).put("gpsLongitude", lon).put("ssid", ssid).put("bssid", bssid)
                .put("capabilities", open ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]").put("isOpen", open).put("numberOfUsers", users)
                .put("status", true).put("groupDetails", new JSONArray().put(detail)));
    }

    private static String hostOf(String url) throws Exception {
        String host = url.contains("://") ? new URI(url).getHost() : url;
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("no host in " + url);
        }
        return host.toLowerCase(Locale.ROOT);
    }

    /** host, or the nearest of its parent domains, if it is in hosts; else null. */
    private static String match(String host, Set<String> hosts) {
        for (String h = host; h != null; h = h.indexOf('.') < 0 ? null : h.substring(h.indexOf('.') + 1)) {
            if (hosts.contains(h)) {
                return h;
            }
        }
        return null;
    }

    private void scanUrl(String payload, ZAuxiliary reply) throws Exception {
        String host = hostOf(new JSONObject(payload).getString("url"));
        Set<String> whitelist = ConcurrentHashMap.newKeySet();
        whitelist.addAll(sessionWhitelist);
        JSONObject permanent = (JSONObject) SettingsStore.get(PERMANENT_URLS, new JSONObject());
        for (java.util.Iterator<String> it = permanent.keys(); it.hasNext(); ) {
            whitelist.add(it.next());
        }
        String dangerous = match(host, whitelist) == null ? match(host, dangerousHosts.keySet()) : null;
        if (dangerous == null) {
            AppLog.record("url " + host + " is safe");
            reply.onReply("{}");
            return;
        }
        JSONObject threat = new JSONObject(dangerousHosts.get(dangerous).toString()).put("host", host);
        if ((Boolean) SettingsStore.get("com.prinevia.zdefend.mitigate_web_threats", false)) {
            threat.put("mitigation", "blocked_page").put("blocked_html",
                    ((JSONObject) SettingsStore.get("com.prinevia.zdefend.blocked_html_page", new JSONObject())).optString("blocked_html"));
        }
        AppLog.record("url " + host + " is a threat: " + threat.getString("internalName"));
        reply.onReply(new JSONObject().put("threat", threat).toString());
    }

    private boolean vpnRunning() {
        ZVpnApi api = ZVpnService.runningVpnApi;
        return ZVpnService.isRunning() && api != null && api.isRunning();
    }

    private String log(String type) {
        String vpn;
        synchronized (vpnLog) {
            vpn = vpnLog.toString();
        }
        switch (type) {
            case "NORMAL":
                return AppLog.text();
            case "VPN":
                return vpn;
            case "ALL":
                return AppLog.text() + "\n" + vpn;
            default:
                throw new IllegalArgumentException("no log of type " + type);
        }
    }

    private JSONArray troubleshootDetails() throws JSONException {
        String[] network = {""};
        ModuleRegistry.getInstance().request("com.prinevia.zvpn.get_network_configuration", "{}", reply -> network[0] = reply);
        JSONObject ruleLevel = (JSONObject) SettingsStore.get("com.prinevia.zdd.rule_level", new JSONObject());
        Object[][] pairs = {
                {"sdk_version", Version.VERSION_MAJOR + "." + Version.VERSION_MINOR + " (" + Version.VERSION_BUILDID + ")"},
                {"login_status", DefendImpl.getLoginStatus()},
                {"vpn_running", vpnRunning()},
                {"network_configuration", network[0]},
                {"sinkhole", ZDefendVpn.isSinkholeEnabled()},
                {"permanent_whitelist", ((JSONObject) SettingsStore.get(PERMANENT_URLS, new JSONObject())).length()},
                {"rule_level", ruleLevel.optString("advcfg", "production")},
                {"os_sdk", Build.VERSION.SDK_INT}};
        JSONArray details = new JSONArray();
        for (Object[] pair : pairs) {
            details.put(new JSONObject().put("key", pair[0]).put("val", String.valueOf(pair[1])));
        }
        return details;
    }

    private void threatZones(String payload, ZAuxiliary reply) throws JSONException {
        JSONObject region = new JSONObject(payload);
        if (!"region".equals(region.optString("type"))) {
            throw new IllegalArgumentException("unknown request type " + region.optString("type"));
        }
        double lat1 = region.getDouble("lat1"), lat2 = region.getDouble("lat2");
        double lon1 = region.getDouble("lon1"), lon2 = region.getDouble("lon2");
        JSONArray result = new JSONArray();
        for (int i = 0; i < wifiPoints.length(); i++) {
            JSONObject point = wifiPoints.getJSONObject(i);
            double lat = point.getDouble("gpsLatitude"), lon = point.getDouble("gpsLongitude");
            if (lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2) && lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2)) {
                result.put(point);
            }
        }
        reply.onReply(new JSONObject().put("result", result).toString());
    }

    /** Out of compliance while the OS is below MIN_OS_SDK: the grace days left, critical once they are used up. */
    private JSONObject gracePeriod() throws JSONException {
        if (Build.VERSION.SDK_INT >= MIN_OS_SDK) {
            return new JSONObject();
        }
        long now = System.currentTimeMillis();
        long since = Long.parseLong((String) SettingsStore.get(OUT_OF_COMPLIANCE_SINCE, "0"));
        if (since == 0) {
            since = now;
            SettingsStore.set(OUT_OF_COMPLIANCE_SINCE, now);
        }
        double left = Math.max(0, GRACE_DAYS - (now - since) / 86_400_000.0);
        return new JSONObject().put("dd_grace_days_remaining", left)
                .put("ooc_upgradable_severity", left > 0 ? "ELEVATED" : "CRITICAL").put("ooc_nonupgradable_severity", "HIDDEN");
    }

    private void simulateThreat(String payload, ZAuxiliary reply) throws JSONException {
        JSONObject in = new JSONObject(payload);
        String uuid = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("threatUUID", uuid);
        values.put("threatInternalId", in.getInt("legacyThreatId"));
        values.put("threatTime", System.currentTimeMillis());
        values.put("mitigated", 0);
        values.put("threatForensicJSON", in.optString("forensicJson", "{}"));
        context.getContentResolver().insert(ZDetectionProvider.getContentUriThreats(context), values);
        simulatedThreats.add(uuid);
        AppLog.record("simulated threat " + in.getInt("legacyThreatId"));
    }
}
