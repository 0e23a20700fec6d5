/*
 * Tests the calls that keep a registered authenticator in step with the server. They cover
 * push-token updates for one authenticator and across servers, passkeys under the tenant's policy,
 * policy refresh, threat reports, removal, and sync after the server deletes the authenticator.
 * Each test starts from register() and compares the SDK's stored state with what the server's
 * inspection methods report.
 */
package com.rsa.mfasecuridlib.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rsa.mfasecuridlib.MfaCloud;
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.request.UpdateAuthMethodsRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.FidoKeyAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.PushAuthMethodSpecification;
import com.rsa.mfasecuridlib.internal.AuthStorage;
import com.rsa.mfasecuridlib.internal.CloudClient;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.report.ThreatDefendLockedStatus;
import com.rsa.mfasecuridlib.model.report.ThreatDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest extends CloudTestBase {

    @Test
    public void pushTokenUpdateReachesServerAndAuthenticator() throws Exception {
        MfaAuthenticator a = register();
        // Updating with a push specification changes the token both on the server, keyed by the
        // authenticator's unique id, and in the stored authenticator.
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.updateAuthenticator(context, a,
                new UpdateAuthMethodsRequest(new PushAuthMethodSpecification("push-2")), null)));
        assertEquals("push-2", server.pushToken(a.getUniqueId()));
        assertEquals("push-2", authenticators().get(0).getPushToken());
    }

    @Test
    public void newPushTokenReachesEveryAuthenticatorsServer() throws Exception {
        MfaAuthenticator a = register();
        // A second server on its own free port holds a second authenticator; finally stops it even
        // if an assertion fails, and a second stop follows the one in the body.
        CloudServer other = CloudServer.start(0);
        try {
            other.addTenant("second", false, false, 0);
            other.addUser("user-9", "nine@second.example", "second");
            String code = other.addRegistrationCode("user-9", null, 60_000);
            assertEquals(MfaStatus.SUCCESS, status(MfaCloud.registerWithCode(context, other.url(), code, null, null, null)));
            // updatePushToken updates every stored authenticator, on each of their servers.
            assertEquals(MfaStatus.SUCCESS, status(MfaCloud.updatePushToken(context, "push-3", null)));
            assertEquals("push-3", server.pushToken(a.getUniqueId()));
            for (MfaAuthenticator b : authenticators()) {
                assertEquals("push-3", b.getPushToken());
            }
            other.stop();
            // With the second server down, the call reports SERVER_NOT_REACHABLE, yet the
            // reachable server still gets "push-4".
            assertEquals(MfaCloud.SERVER_NOT_REACHABLE, status(MfaCloud.updatePushToken(context, "push-4", null)));
            assertEquals("push-4", server.pushToken(a.getUniqueId()));
        } finally {
            other.stop();
        }
    }

    @Test
    public void passkeysAreEnabledOnlyWhereTheTenantAllows() throws Exception {
        MfaAuthenticator a = register();
        // No authenticator is a passkey authenticator until the passkey method is enabled.
        assertTrue(MfaCloud.getFidoAuthenticators(context).isEmpty());
        UpdateAuthMethodsRequest fido = new UpdateAuthMethodsRequest(new FidoKeyAuthMethodSpecification());
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.updateAuthenticator(context, a, fido, null)));
        assertEquals(a.getUniqueId(), MfaCloud.getFidoAuthenticators(context).get(0).getUniqueId());

        // Re-adding "demo" with the first flag false disallows passkeys, so the same request now
        // returns FEATURE_DISABLED.
        server.addTenant("demo", false, true, 0);
        assertEquals(MfaCloud.FEATURE_DISABLED, status(MfaCloud.updateAuthenticator(context, a, fido, null)));
    }

    @Test
    public void policyRefreshStoresTheTenantsPolicy() throws Exception {
        MfaAuthenticator a = register();
        // rowId gives the authenticator's database row, which is the key for its stored PIN
        // policy.
        long id = com.rsa.mfasecuridlib.internal.CloudStore.rowId(a);
        assertEquals(1, AuthStorage.getInstance(context).pinPolicies.findPinPolicy(id).pinRequired);
        // Re-adding the tenant with PIN requirement 0 changes only the server; the stored value
        // changes after the refresh.
        server.addTenant("demo", true, false, 0);
        assertEquals(MfaStatus.SUCCESS, status(a.refreshAuthenticatorPolicies(null)));
        assertEquals(0, AuthStorage.getInstance(context).pinPolicies.findPinPolicy(id).pinRequired);
    }

    @Test
    public void threatReportIsRecorded() throws Exception {
        MfaAuthenticator a = register();
        ThreatDetails threat = new ThreatDetails("t1", "Rooted", "dev-1", 5L);
        // The locked status is sent as a report with status "LOCKED" and a threats array whose
        // entries carry threatName.
        assertEquals(MfaStatus.SUCCESS, status(a.reportStatus(new ThreatDefendLockedStatus(Collections.singletonList(threat)), null)));
        assertEquals("LOCKED", server.reports().get(0).getString("status"));
        assertEquals("Rooted", server.reports().get(0).getJSONArray("threats").getJSONObject(0).getString("threatName"));
    }

    @Test
    public void removalReachesServer() throws Exception {
        MfaAuthenticator a = register();
        // Removal deletes the device on the server and the stored authenticator.
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.removeAuthenticator(context, a, null)));
        assertEquals(0, server.deviceCount(UID));
        assertTrue(authenticators().isEmpty());
    }

    @Test
    public void syncDropsAnAuthenticatorTheServerForgot() throws Exception {
        MfaAuthenticator a = register();
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.syncAuthenticator(context, a, null)));
        // Deletes directly on the server, outside the SDK, so the local record stays; the next
        // sync gets NOT_FOUND and drops it.
        CloudClient.post(server.url(), "/authenticators/" + a.getUniqueId() + "/delete", new JSONObject(), false);
        assertEquals(MfaCloud.NOT_FOUND, status(MfaCloud.syncAuthenticator(context, a, null)));
        assertTrue(authenticators().isEmpty());
    }
}
