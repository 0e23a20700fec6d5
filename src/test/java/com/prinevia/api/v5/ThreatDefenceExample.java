package com.prinevia.api.v5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.prinevia.Sdk;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.service.ZVpnService;
import com.rsa.unified.rootdetection.IRootListener;
import com.rsa.unified.rootdetection.SafetyNetCommand;

import java.security.Security;

import jsafe.JsafeJCE;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVpnService;

import shadows.ShadowVpnBuilder;

/**
 * The threat-defence SDK's calls and the root check as a host app makes them (README), printing each
 * answer. Only the host's part is done here: the process creates the SDK's provider, the user
 * consents to the VPN, the system starts and binds the service the SDK asks for; the app is installed
 * signed and registers JsafeJCE; the device trusts the attestation service's root (the SafetyNet
 * stand-in's) and is clean, then rooted. Not part of the test run
 * (surefire excludes it unless -Dtest names it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ThreatDefenceExample {

    @Test
    public void run() throws Exception {
        Application app = Sdk.start();
        ZDefendUrlClassification.classifyUrl("https://accounts.login-verify.test/", (r, e) -> System.out.println("phishing: " + r.isPhishing()));
        ZDefendUrlClassification.classifyUrl("https://www.example.org/", (r, e) -> System.out.println(r));
        ZDefendUrlWhitelist.addWhitelistUrl("intranet.example.org");
        ZDefendUrlWhitelist.getWhitelist(list -> System.out.println("whitelist: " + list));
        Sdk.settle();

        ShadowVpnService.setPrepareResult(null);   // the user consents to the VPN
        ZDefendVpn vpn = ZDefendVpn.getInstance();
        ZDefendVpn.addVpnStatusChangeCallback(status -> System.out.println("vpn: " + status.getRunningState()));
        vpn.addVpnNotificationRequiredCallback(ctx -> new NotificationCompat.Builder(ctx, "vpn").setContentTitle("Protected").build());
        vpn.startVpn();
        // the system starts the service the SDK asked for, bound to the SDK's connection
        ServiceController<ZVpnService> service = Robolectric.buildService(ZVpnService.class, shadowOf(app).getNextStartedService());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZVpnService.class), service.get().binder);
        service.create().startCommand(0, 1);
        Sdk.settle();
        vpn.stopVpn();
        Sdk.settle();
        service.destroy();

        ZDefendApprisk.lookupPackage("com.example.notes", 5, r -> System.out.println("app risk: " + r.getRawResultJson()));
        ZDefendThreatZones.threatZonesInRegion(40.80, -74.05, 40.70, -73.95, r -> System.out.println("threat zones: " + r.getThreatZonePoints().size()));
        ZDefendDeveloper.simulateTestThreat(2, new JSONObject().put("package", "com.example.sideloaded"));
        ZDefendActivation.loginWithLicense("LICENSE-KEY");   // refused: the log says so
        ZDefendTroubleshoot.getZLog(log -> System.out.println("log:\n" + log));
        ZDefendTroubleshoot.getTroubleshootDetails(details -> System.out.println("details: " + details));
        Sdk.settle();
        try (Cursor threats = app.getContentResolver().query(ZDetectionProvider.getContentUriThreats(app), null, null, null, null)) {
            threats.moveToFirst();
            System.out.println("simulated threat: " + threats.getString(threats.getColumnIndex("threatForensicJSON")));
        }

        Security.addProvider(new JsafeJCE());
        com.rsa.unified.rootdetection.AttestationTrust.install();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x05})};
        IRootListener listener = new IRootListener() {
            @Override public void onSuccess(boolean basicIntegrity) { System.out.println("root check: onSuccess(" + basicIntegrity + ")"); }
            @Override public void onInvalid() { System.out.println("root check: onInvalid()"); }
            @Override public void onError() { System.out.println("root check: onError()"); }
        };
        new SafetyNetCommand("test-api-key", app, listener).getAttestation();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBuild.setTags("test-keys");   // the device is rooted
        new SafetyNetCommand("test-api-key", app, listener).getAttestation();
        shadowOf(Looper.getMainLooper()).idle();
        new SafetyNetCommand("", app, listener).getAttestation();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
