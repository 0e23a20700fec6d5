package com.rsa.mfasecuridlib.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rsa.mfasecuridlib.MfaCloud;
import com.rsa.mfasecuridlib.MfaSecurID;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.request.AuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.model.MfaStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest extends CloudTestBase {

    private String link(String path, String activationCode) {
        return "mfatoken://ctkip?url=" + server.url() + path + "&activationCode=" + activationCode;
    }

    @Test
    public void activationCodeProvisionsTokenOnce() throws Exception {
        String path = server.addToken("11223344", null, 60_000);
        // The plain URL carries no code, so the call asks for one; a wrong code is refused and the
        // matching code succeeds.
        assertEquals(MfaCloud.ACTIVATION_CODE_REQUIRED, status(MfaCloud.provisionToken(context, server.url() + path, null, false, null)));
        assertEquals(MfaCloud.INVALID_ACTIVATION_CODE, status(MfaCloud.provisionToken(context, link(path, "99999999"), null, false, null)));
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.provisionToken(context, link(path, "11223344"), null, false, null)));
        OtpAuthMethod otp = authenticators().get(0).getAuthMethod(OtpAuthMethod.class);
        assertNotNull(otp.getNextOtp(null));
        // The serial number is the path without its "/ctkip/" prefix, so "/ctkip/abc" gives "abc".
        assertEquals(path.substring("/ctkip/".length()), otp.getTokenMetadata().getSerialNumber());
        // Provisioning the same token again returns DUPLICATE_TOKEN, and the stored count stays at
        // 1.
        assertEquals(MfaCloud.DUPLICATE_TOKEN, status(MfaCloud.provisionToken(context, link(path, "11223344"), null, false, null)));
        assertEquals(1, authenticators().size());
    }

    @Test
    public void passwordIsAskedForAndChecked() throws Exception {
        String url = server.url() + server.addToken(null, "secret", 60_000);
        // A null password asks for one, a wrong one is refused, and the right one succeeds.
        assertEquals(MfaCloud.PASSWORD_REQUIRED, status(MfaCloud.provisionToken(context, url, null, false, null)));
        assertEquals(MfaCloud.INVALID_PASSWORD, status(MfaCloud.provisionToken(context, url, "wrong", false, null)));
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.provisionToken(context, url, "secret", false, null)));
    }

    @Test
    public void expiredTokenAndBadLinkAreRefused() throws Exception {
        // A lifetime of -1 ms makes the token already expired.
        assertEquals(MfaCloud.EXPIRED, status(MfaCloud.provisionToken(context, server.url() + server.addToken(null, null, -1), null, false, null)));
        // A link without a url parameter is refused as INVALID_URL.
        assertEquals(MfaCloud.INVALID_URL, status(MfaCloud.provisionToken(context, "mfatoken://ctkip?activationCode=1", null, false, null)));
        assertTrue(authenticators().isEmpty());
    }

    @Test
    public void untrustedCertificateNeedsTheUsersConsent() throws Exception {
        String url = server.secureUrl() + server.addToken(null, null, 60_000);
        // The secure address presents a certificate the device does not trust; the fourth
        // argument, true, lets the same call go through.
        assertEquals(MfaCloud.UNTRUSTED_CERTIFICATE, status(MfaCloud.provisionToken(context, url, null, false, null)));
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.provisionToken(context, url, null, true, null)));
    }

    @Test
    public void addAuthenticatorProvisionsCtkipSpecification() throws Exception {
        String path = server.addToken("5555", null, 60_000);
        // The same flow through addAuthenticator with a specification built from the link and its
        // activation code.
        MfaSecurID.getInstance(context).addAuthenticator(new AuthenticatorRequest(
                OtpAuthMethodSpecification.createFromCtkip(link(path, "5555"), null, false)));
        assertEquals(1, authenticators().size());
    }
}
