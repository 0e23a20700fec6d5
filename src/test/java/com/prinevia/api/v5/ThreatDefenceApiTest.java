/*
 * Exercises the threat-defence SDK's public calls in a Robolectric application whose detection
 * provider Sdk.start sets up before each test. Most calls answer through callbacks that run on the
 * SDK's executor and the main looper. So each test queues its calls, runs Sdk.settle, and only
 * then reads the AtomicReference the callback filled; reading it earlier would find null. A few
 * checks also read the provider's threat tables through a ContentResolver.
 */
package com.prinevia.api.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import a5.DefendImpl;
import a5.SettingsStore;

import com.prinevia.Sdk;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreatDefenceApiTest {
    private Application app;

    @Before
    public void startSdk() {
        app = Sdk.start();
    }

    /**
     * Classifies one URL and settles. The result is null if the callback reported an error or
     * never ran.
     */
    private static ZDefendUrlClassificationResult classify(String url) throws Exception {
        AtomicReference<ZDefendUrlClassificationResult> result = new AtomicReference<>();
        ZDefendUrlClassification.classifyUrl(url, (r, error) -> result.set(error == null ? r : null));
        Sdk.settle();
        return result.get();
    }

    @Test
    public void classifyUrlTellsPhishingOtherThreatsAndSafeUrls() throws Exception {
        // The verdict depends on the URL. This sign-in URL is phishing with category Phishing, the
        // apk download is a threat but not phishing, and the plain site is safe with content
        // inspection disabled.
        ZDefendUrlClassificationResult phishing = classify("https://accounts.login-verify.test/signin");
        assertTrue(phishing.isPhishing());
        assertFalse(phishing.isSafe());
        assertEquals("Phishing", phishing.getContentCategory());
        ZDefendUrlClassificationResult malware = classify("http://free-apk-mirror.test/app.apk");
        assertFalse(malware.isSafe());
        assertFalse(malware.isPhishing());
        ZDefendUrlClassificationResult safe = classify("https://www.example.org/");
        assertTrue(safe.isSafe());
        assertEquals(ZContentInspectionMode.DISABLED, safe.getContentInspectionMode());
        // A non-web scheme is refused with IllegalArgumentException at the call itself, so no
        // settle is needed.
        assertThrows(IllegalArgumentException.class, () -> ZDefendUrlClassification.classifyUrl("ftp://login-verify.test/", (r, e) -> { }));
    }

    @Test
    public void mitigatedWebThreatsGetTheBlockedPage() throws Exception {
        // Before mitigation is switched on, the threat JSON names no blocked_page mitigation.
        assertFalse(classify("https://login-verify.test/").getThreat().toString().contains("blocked_page"));
        ZDefendVpn.mitigateWebThreats();
        ZSendPacketVpn.setBlockedHtmlPage("Stopped by your company");
        // This runs the work of both settings calls before the URL is classified again. The threat
        // then names blocked_page and carries the page text as blocked_html.
        Sdk.settle();
        JSONObject threat = new JSONObject(classify("https://login-verify.test/").getThreat().toString());
        assertEquals("blocked_page", threat.getString("mitigation"));
        assertEquals("Stopped by your company", threat.getString("blocked_html"));
    }

    @Test
    public void whitelistedHostIsSafeUntilTheWhitelistIsCleared() throws Exception {
        AtomicReference<JSONObject> list = new AtomicReference<>();
        // Whitelisting the host also covers its subdomain accounts.login-verify.test, which is
        // otherwise phishing.
        ZDefendUrlWhitelist.addWhitelistUrl("login-verify.test");
        // The whitelist reply is read only after classify has settled, which delivers it too. The
        // reply is a JSON object keyed by host.
        ZDefendUrlWhitelist.getWhitelist(list::set);
        assertTrue(classify("https://accounts.login-verify.test/").isSafe());
        assertTrue(list.get().has("login-verify.test"));
        // After the whitelist is cleared, the same URL is phishing again and a fresh getWhitelist
        // reply is an empty object.
        ZDefendUrlWhitelist.clearWhitelist();
        ZDefendUrlWhitelist.getWhitelist(list::set);
        assertTrue(classify("https://accounts.login-verify.test/").isPhishing());
        assertEquals(0, list.get().length());
    }

    @Test
    public void appRiskLookupsByPackageTitleAndTrend() throws Exception {
        AtomicReference<ZDefendAppriskResult> byPackage = new AtomicReference<>(), byTitle = new AtomicReference<>(), trending = new AtomicReference<>();
        // Three lookups are queued, and one settle delivers all three answers.
        ZDefendApprisk.lookupPackage("com.example.notes", 5, byPackage::set);
        ZDefendApprisk.lookupByTitle("NOTES", 5, byTitle::set);
        ZDefendApprisk.lookupTrending(2, trending::set);
        Sdk.settle();
        // The package lookup finds one app, Quick Notes, with risk 12.0. The title search and the
        // trending list, capped at 2, each yield two apps, and the trending list is led by the
        // flashlight app.
        List<ZDefendAppriskAppResult> apps = byPackage.get().getResultList();
        assertEquals(1, apps.size());
        assertEquals("Quick Notes", apps.get(0).getTitle());
        assertEquals(12.0, apps.get(0).getRisk(), 0);
        assertEquals(2, byTitle.get().getResultList().size());
        assertEquals(2, trending.get().getResultList().size());
        assertEquals("com.example.flashlight.pro", trending.get().getResultList().get(0).getPackageName());

        // With the lookup URL setting emptied, the same package lookup still calls back, but with
        // hasError set instead of results.
        SettingsStore.set("app_risk_lookup_url", "");
        ZDefendApprisk.lookupPackage("com.example.notes", 5, byPackage::set);
        Sdk.settle();
        assertTrue(byPackage.get().hasError());
    }

    @Test
    public void threatZonesAreThoseInsideTheRegion() throws Exception {
        AtomicReference<ZDefendThreatZones.ZDefendThreatZonesResult> result = new AtomicReference<>();
        // The first corner has the larger latitude and the smaller longitude. The two zones come
        // back in a fixed order, led by TimesSquare_Free with a NETWORK_MITM threat.
        ZDefendThreatZones.threatZonesInRegion(40.80, -74.05, 40.70, -73.95, result::set);
        Sdk.settle();
        List<ZDefendThreatZones.ZDefendThreatZonePoint> points = result.get().getThreatZonePoints();
        assertEquals(2, points.size());
        assertEquals("TimesSquare_Free", points.get(0).getSsid());
        assertEquals("NETWORK_MITM", points.get(0).getThreatDetails().get(0).getName());
    }

    @Test
    public void loginIsRefusedAndLogsAndDetailsSaySo() throws Exception {
        // Both logins and the rule level are queued. Once settled, the login is refused, so the
        // status is LOGGED_OUT and the main log records the refusal naming tenant.example.
        ZDefendActivation.loginWithLicense("LICENSE-KEY", "tenant.example");
        ZDefendPartner.loginWithLicense("PARTNER-LICENSE");
        ZDefendDeveloper.setRuleLevel(ZDefendDeveloper.ZDefendRuleLevel.BETA);
        AtomicReference<String> log = new AtomicReference<>(), vpnLog = new AtomicReference<>();
        AtomicReference<JSONArray> details = new AtomicReference<>();
        ZDefendTroubleshoot.getZLog(log::set);
        // The typed overload also passes the log type. Putting the type first makes the text start
        // with the type's name.
        ZDefendTroubleshoot.getZLog((text, type) -> vpnLog.set(type + text), ZLogType.ZLOG_VPN);
        ZDefendTroubleshoot.getTroubleshootDetails(details::set);
        Sdk.settle();
        assertEquals(ZLoginStatus.LOGGED_OUT, DefendImpl.getLoginStatus());
        assertTrue(log.get().contains("login refused by the licence server: licence not accepted at tenant.example"));
        assertTrue(vpnLog.get().startsWith("ZLOG_VPN"));
        // Troubleshoot details arrive as an array of key/val objects. Folding them into one object
        // lets each value be read by key, and the rule level appears in lower case.
        JSONObject byKey = new JSONObject();
        for (int i = 0; i < details.get().length(); i++) {
            byKey.put(details.get().getJSONObject(i).getString("key"), details.get().getJSONObject(i).getString("val"));
        }
        assertEquals("4.22.8 (15410)", byKey.getString("sdk_version"));
        assertEquals("LOGGED_OUT", byKey.getString("login_status"));
        assertEquals("beta", byKey.getString("rule_level"));
    }

    @Test
    public void tenantWaitsForTheRefusedLoginAndGoesWithLogout() throws Exception {
        // While the tenant is not logged in, the grace-period fetch answers -1 days with HIDDEN
        // severity.
        ZDeviceStatusRegistration registration = ZDefendMultiTenant.addTenantDeviceStatusCallback("TENANT-KEY", status -> { });
        AtomicReference<Double> days = new AtomicReference<>();
        AtomicReference<ZDefendThreat.ZThreatSeverity> severity = new AtomicReference<>();
        ZDefendMultiTenant.fetchGracePeriodDaysSeverity("TENANT-KEY", (d, s) -> { days.set(d); severity.set(s); });
        Sdk.settle();
        assertEquals("TENANT-KEY", ((ZDefendMultiTenant.MultiTenantRegistration) registration).licenseKey);
        assertEquals(-1.0, days.get(), 0);
        assertEquals(ZDefendThreat.ZThreatSeverity.HIDDEN, severity.get());

        ZDeviceStatusRegistration early = ZDefendMultiTenant.addTenantDeviceStatusCallback("EARLY-KEY", status -> { });
        early.deregister();   // before any login: it is not logged in later
        // Deregistering clears the callback at once.
        assertNull(early.getCallback());
        List<ZDeviceStatus> seen = new java.util.ArrayList<>();
        ZDefendMultiTenant.MultiTenantRegistration late =
            (ZDefendMultiTenant.MultiTenantRegistration) ZDefendMultiTenant.addTenantDeviceStatusCallback("LATE-KEY", seen::add);
        late.loginId = "late";   // as a tenant login reply sets it
        // A status published for this login id reaches callbacks only through the main looper. A
        // registration deregistered before the looper runs gets nothing, so seen stays empty.
        a5.ModuleRegistry.getInstance().publish("com.prinevia.multi_tenant.device.status", "{\"login_id\":\"late\"}");
        late.deregister();   // before the main looper delivers the status
        Sdk.settle();
        assertTrue(seen.isEmpty());
        // Logout, once settled, also deregisters the tenant callback made at the start.
        ZDefendActivation.logout();
        Sdk.settle();
        assertNull(registration.getCallback());
        // A tracking id of 129 characters is refused at the call with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ZDefendMultiTenant.setTrackingIds("TENANT-KEY", "x".repeat(129), null));
    }

    @Test
    public void osBelowThePolicyHasItsGraceDaysAndTheHigherSeverity() throws Exception {
        AtomicReference<Double> days = new AtomicReference<>();
        AtomicReference<ZDefendThreat.ZThreatSeverity> severity = new AtomicReference<>();
        // With the device's OS below the policy, the callback gets 30 grace days, to within 0.01,
        // and ELEVATED severity.
        ZDefendOSCompliance.fetchGracePeriodDaysRemaining((d, s) -> { days.set(d); severity.set(s); });
        Sdk.settle();
        assertEquals(30.0, days.get(), 0.01);
        assertEquals(ZDefendThreat.ZThreatSeverity.ELEVATED, severity.get());
    }

    @Test
    public void simulatedThreatIsStoredThenMitigated() throws Exception {
        // After settling, the simulated threat is stored in the apps-threats table with internal
        // id 2, the forensic JSON exactly as passed, and mitigated 0.
        ZDefendDeveloper.simulateTestThreat(ThreatType.SIDELOADED_APP.getValue(), new JSONObject().put("package", "com.example.sideloaded"));
        Sdk.settle();
        try (Cursor threats = app.getContentResolver().query(ZDetectionProvider.getContentUriThreatsApps(app), null, null, null, null)) {
            assertTrue(threats.moveToFirst());
            assertEquals(2, threats.getInt(threats.getColumnIndex("threatInternalId")));
            assertEquals("{\"package\":\"com.example.sideloaded\"}", threats.getString(threats.getColumnIndex("threatForensicJSON")));
            assertEquals(0, threats.getInt(threats.getColumnIndex("mitigated")));
        }
        // Mitigation and the linked-function query both finish in the next settle. The general
        // threats table then shows mitigated 1, and no linked functions are registered.
        ZDefendDeveloper.mitigateSimulatedThreats();
        AtomicReference<List<ZLinkedFunctionRegistrationV2>> linked = new AtomicReference<>();
        new ZDefendDeveloper().getRegisteredLinkedFunctions(linked::set);
        Sdk.settle();
        try (Cursor threats = app.getContentResolver().query(ZDetectionProvider.getContentUriThreats(app), null, null, null, null)) {
            assertTrue(threats.moveToFirst());
            assertEquals(1, threats.getInt(threats.getColumnIndex("mitigated")));
        }
        assertTrue(linked.get().isEmpty());
    }

    @Test
    public void partnerQueriesFollowTheSinkholeSetting() throws Exception {
        // The sinkhole starts off. Once the call enabling it has settled, the partner and VPN
        // queries both report it on, while the secure-tunnel and VPN-running queries stay false.
        assertFalse(ZDefendPartner.isSinkholeEnabled());
        ZSendPacketVpn.enableSinkhole(true);
        Sdk.settle();
        assertTrue(ZDefendPartner.isSinkholeEnabled());
        assertTrue(ZDefendVpn.isSinkholeEnabled());
        assertTrue(ZDefendPartner.isEndUserControlAllowed());
        assertFalse(ZDefendPartner.isSecureTunnelEnabled());
        assertFalse(ZDefendPartner.isZvpnRunning());
    }
}
