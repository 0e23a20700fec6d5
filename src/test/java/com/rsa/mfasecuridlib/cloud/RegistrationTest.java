/*
 * Tests registering the device with a user account, either by registration code with an optional
 * access PIN or by email and tenant. It checks the stored authenticator's account, push token,
 * cached feature policy and time-based token, and the server's device count. It also checks the
 * refusal codes for wrong PINs, used or expired codes, repeat registrations, and unreachable or
 * malformed server addresses.
 */
package com.rsa.mfasecuridlib.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rsa.mfasecuridlib.MfaCloud;
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.policy.FeaturePolicy;
import com.rsa.mfasecuridlib.model.MfaStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends CloudTestBase {

    @Test
    public void registrationCodeAddsAuthenticatorWithUserAndPolicies() throws Exception {
        MfaAuthenticator a = register();
        assertEquals("demo", a.getUserAccount().getTenant());
        assertEquals(UID, a.getUserAccount().getUserId());
        assertEquals("push-1", a.getPushToken());
        // The base fixture creates "demo" with passkeys allowed, so the cached feature policy
        // reports Fido as enabled.
        FeaturePolicy policy = a.getCachedAuthenticatorPolicies(FeaturePolicy.class).get(0);
        assertTrue(policy.isFeatureEnabled(FeaturePolicy.Feature.Fido));
        assertEquals(1, server.deviceCount(UID));
        // the account's own time-based token gives codes
        assertEquals(8, a.getAuthMethod(OtpAuthMethod.class).getNextOtp(null).getCode().length());
    }

    @Test
    public void emailAndAccountNameRegister() throws Exception {
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.registerWithEmail(context, server.url() + "/",
                "USER@demo.example", "demo", null, null)));
        assertEquals(UID, authenticators().get(0).getUserAccount().getUserId());
        // A further call with an email that no user has ends in REGISTRATION_FAILED.
        assertEquals(MfaCloud.REGISTRATION_FAILED, status(MfaCloud.registerWithEmail(context, server.url(),
                "other@demo.example", "demo", null, null)));
    }

    @Test
    public void wrongAccessPinIsRefusedUntilTheCodeLocks() throws Exception {
        String code = server.addRegistrationCode(UID, "1234", 60_000);
        // Two wrong PINs return INVALID_DATA and the third returns MAX_ATTEMPTS; after that even
        // the correct PIN 1234 is refused, so the code stays locked.
        assertEquals(MfaCloud.INVALID_DATA, status(MfaCloud.registerWithCode(context, server.url(), code, "0000", null, null)));
        assertEquals(MfaCloud.INVALID_DATA, status(MfaCloud.registerWithCode(context, server.url(), code, "0000", null, null)));
        assertEquals(MfaCloud.MAX_ATTEMPTS, status(MfaCloud.registerWithCode(context, server.url(), code, "0000", null, null)));
        assertEquals(MfaCloud.MAX_ATTEMPTS, status(MfaCloud.registerWithCode(context, server.url(), code, "1234", null, null)));
        assertTrue(authenticators().isEmpty());
    }

    @Test
    public void usedOrExpiredCodeAndSecondRegistrationAreRefused() throws Exception {
        String code = server.addRegistrationCode(UID, null, 60_000);
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.registerWithCode(context, server.url(), code, null, null, null)));
        // A code that has already been used is reported as EXPIRED, just like a code created with
        // a lifetime of -1 ms.
        assertEquals(MfaCloud.EXPIRED, status(MfaCloud.registerWithCode(context, server.url(), code, null, null, null)));
        String expired = server.addRegistrationCode(UID, null, -1);
        assertEquals(MfaCloud.EXPIRED, status(MfaCloud.registerWithCode(context, server.url(), expired, null, null, null)));
        String again = server.addRegistrationCode(UID, null, 60_000);
        // A new code for the already registered user returns ALREADY_EXISTS; a code for a second
        // user of the same tenant returns ALREADY_EXISTS_IN_ANOTHER_AUTH.
        assertEquals(MfaCloud.ALREADY_EXISTS, status(MfaCloud.registerWithCode(context, server.url(), again, null, null, null)));
        server.addUser("user-2", "two@demo.example", "demo");
        String other = server.addRegistrationCode("user-2", null, 60_000);
        assertEquals(MfaCloud.ALREADY_EXISTS_IN_ANOTHER_AUTH,
                status(MfaCloud.registerWithCode(context, server.url(), other, null, null, null)));
        assertEquals(1, authenticators().size());
    }

    @Test
    public void unreachableServerAndBadAddressAreReported() throws Exception {
        // The address is read before the server stops, so the call targets a closed port; code "1"
        // is never checked.
        String url = server.url();
        server.stop();
        assertEquals(MfaCloud.SERVER_NOT_REACHABLE, status(MfaCloud.registerWithCode(context, url, "1", null, null, null)));
        // A non-HTTP address such as "ftp:x" is refused as INVALID_URL.
        assertEquals(MfaCloud.INVALID_URL, status(MfaCloud.registerWithCode(context, "ftp:x", "1", null, null, null)));
    }
}
