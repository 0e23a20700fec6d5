/*
 * Tests how challenge data from QR codes and push payloads is parsed and tied to stored accounts.
 * setUp seeds two tenants with one user each through raw SQL. Each parse must therefore find its
 * tenant by the external tenant id and its user among that tenant's users. QR data comes as raw
 * JSON or as Base64 JSON in a URL parameter. Push payloads go through both ChallengeHelper and
 * PushAuthMethod, and tearDown closes the database through SdkFixture.reset.
 */
package com.rsa.mfasecuridlib;

import static com.rsa.mfasecuridlib.SdkFixture.context;
import static com.rsa.mfasecuridlib.SdkFixture.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rsa.mfasecuridlib.authenticator.method.PushAuthMethod;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeConfirmationMethodType;
import com.rsa.mfasecuridlib.model.AuthChallengeType;
import com.rsa.mfasecuridlib.model.ParsePushNotificationResult;
import com.rsa.mfasecuridlib.model.PushNotification;
import com.rsa.mfasecuridlib.model.UserAccount;
import com.rsa.mfasecuridlib.utility.ChallengeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ChallengeParsingTest {
    private ChallengeHelper helper;

    @Before
    public void setUp() throws Exception {
        // getInstance runs first because sql writes through the database the SDK has opened.
        helper = MfaSecurID.getInstance(context()).getChallengeHelper();
        // tenant.tenant_id holds the external id used in QR JSON, while user.tenant_id points at a
        // tenant row id, tying each user id to exactly one tenant.
        sql("INSERT INTO tenant (id, name, tenant_id) VALUES (1, 'Acme', 'T-1'), (2, 'Other', 'T-2')",
                "INSERT INTO user (authenticator_id, tenant_id, user_id) VALUES (1, 1, 'alice'), (2, 2, 'bob')");
    }

    @After
    public void tearDown() {
        SdkFixture.reset();
    }

    private static String qrUrl(String json) {
        // The JSON is encoded as URL-safe Base64 with padding and placed in a qrData query
        // parameter, whose name parseQRCode takes as its second argument.
        return "https://127.0.0.1/challenge?qrData="
                + Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void rawJsonQrNamesTheTenantAndTakesAnAccountOfIt() {
        // A null parameter name makes parseQRCode read the string itself as JSON.
        AuthChallenge challenge = helper.parseQRCode("{\"tenantId\":\"T-1\",\"challengeId\":\"c1\",\"payload\":\"p\"}", null);

        assertEquals("c1", challenge.getRefId());
        assertEquals("Acme", challenge.getUserAccount().getTenant());
        // Without a uid in the JSON, the account carries the tenant and a null user id.
        assertNull(challenge.getUserAccount().getUserId());
        assertEquals(AuthChallengeType.UPRequired, challenge.getAuthChallengeType());
        // updateUserAccount refuses an account of another tenant with false, and accepts one of
        // the challenge's own tenant, filling in its user id.
        assertFalse(challenge.updateUserAccount(new UserAccount("Other", "bob"), context()));
        assertTrue(challenge.updateUserAccount(new UserAccount("Acme", "alice"), context()));
        assertEquals("alice", challenge.getUserAccount().getUserId());
    }

    @Test
    public void encodedQrMustNameAUserOfItsTenant() {
        AuthChallenge challenge = helper.parseQRCode(qrUrl("{\"tenantId\":\"T-1\",\"uid\":\"alice\",\"challengeId\":\"c2\"}"), "qrData");
        assertEquals("alice", challenge.getUserAccount().getUserId());
        assertEquals("Acme", challenge.getUserAccount().getTenant());

        // A uid belonging to another tenant, an unknown tenant id, a missing tenant id and a
        // malformed parameter value each yield null, so bad QR data shows up as a null result
        // rather than an exception.
        assertNull(helper.parseQRCode(qrUrl("{\"tenantId\":\"T-1\",\"uid\":\"bob\"}"), "qrData"));
        assertNull(helper.parseQRCode(qrUrl("{\"tenantId\":\"T-9\"}"), "qrData"));
        assertNull(helper.parseQRCode(qrUrl("{\"uid\":\"alice\"}"), "qrData"));
        assertNull(helper.parseQRCode("https://127.0.0.1/challenge?qrData=%7B%7D!", "qrData"));
    }

    @Test
    public void pushPayloadParsesTheSameThroughBothEntries() {
        String payload = "{\"challengeId\":\"p1\",\"uid\":\"alice\",\"payload\":\"x\",\"details\":\"Mail\","
                + "\"approvalMode\":\"approve_with_unlock\",\"confirmationMethod\":\"CODE_MATCH\","
                + "\"confirmationValue\":\"42\",\"sourceInfo\":[\"a\",\"b\"]}";

        PushNotification notification = helper.parsePushNotification(payload);
        // The payload carries no tenant id; the tenant is found through the user row for its uid.
        assertEquals("Acme", notification.getUserAccount().getTenant());
        // details becomes the app name, approve_with_unlock makes the notification actionable, and
        // the sourceInfo array becomes the display codes for CODE_MATCH.
        assertEquals("Mail", notification.getAppName());
        assertTrue(notification.isActionable());
        assertEquals(AuthChallengeConfirmationMethodType.CODE_MATCH, notification.getConfirmationMethod());
        assertArrayEquals(new String[]{"a", "b"}, notification.getConfirmationDisplayCodes());

        // The static parser reads the same payload into a result carrying the user id and the
        // challenge id.
        ParsePushNotificationResult result = PushAuthMethod.parsePushNotification(payload);
        assertEquals("alice", result.getUserAccount().getUserId());
        assertEquals("p1", result.getChallengeId());
        assertTrue(result.isActionable());

        // A uid with no user row yields null from the helper, while the static parser given no
        // challengeId returns an empty challenge id, not null.
        assertNull(helper.parsePushNotification(payload.replace("alice", "carol")));
        assertEquals("", PushAuthMethod.parsePushNotification("{\"uid\":\"alice\"}").getChallengeId());
    }
}
