/*
 * Tests PIN protection of OTP codes, which follows a pin_policy row per authenticator. setUp
 * imports two tokens whose codes stay fixed and records the first one's code before any
 * protection. It then writes policies requiring a PIN for the first token only. Protection is
 * added, unlocked, changed, reapplied and removed through static MfaAuthenticator calls, and each
 * failure is checked by the status of the MfaException it throws.
 */
package com.rsa.mfasecuridlib;

import static com.rsa.mfasecuridlib.SdkFixture.RFC_SEED;
import static com.rsa.mfasecuridlib.SdkFixture.add;
import static com.rsa.mfasecuridlib.SdkFixture.context;
import static com.rsa.mfasecuridlib.SdkFixture.ctf;
import static com.rsa.mfasecuridlib.SdkFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.internal.OtpAuthProtection;
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class OtpProtectionTest {
    /**
     * Four ASCII digits, a length the add call accepts where 3 or 11 bytes are refused.
     */
    private static final byte[] PIN = "2468".getBytes(StandardCharsets.US_ASCII);
    private MfaAuthenticator required;
    private MfaAuthenticator optional;
    private String requiredCode;

    @Before
    public void setUp() throws Exception {
        // An interval of Integer.MAX_VALUE keeps the counter at 0, so both tokens, sharing
        // RFC_SEED and 6 digits, give the same code on every call; that code can be compared
        // before and after protection.
        required = add(ctf("1", RFC_SEED, Integer.MAX_VALUE, 6, 0, 0, "", null), null);
        optional = add(ctf("2", RFC_SEED, Integer.MAX_VALUE, 6, 0, 0, "", null), null);
        // Read before the policies are written, so the expected code cannot depend on protection.
        requiredCode = otp(required).getOtp(null, null).getCode();
        policy(required, 1);
        policy(optional, 0);
    }

    @After
    public void tearDown() {
        SdkFixture.reset();
    }

    private static void policy(MfaAuthenticator authenticator, int pinRequired) {
        // The cast to OtpAuthProtection exposes the authenticator's database row id.
        long id = ((OtpAuthProtection) authenticator).authenticatorId;
        // Deleting first makes the call replace a policy instead of adding a second row, so a test
        // can call it again to change the policy; the row sets a minimum PIN length of 4 and zero
        // pending flags and sync expiration.
        sql("DELETE FROM pin_policy WHERE authenticator_id = " + id,
                "INSERT INTO pin_policy (authenticator_id, pin_required, pin_min_length, pending_disablement,"
                        + " pending_enablement, policy_sync_expiration) VALUES (" + id + ", " + pinRequired + ", 4, 0, 0, 0)");
    }

    private static OtpAuthMethod otp(MfaAuthenticator authenticator) {
        return authenticator.getAuthMethod(OtpAuthMethod.class);
    }

    /**
     * Fails the test unless the call throws MfaException, then returns that exception's status for
     * comparison.
     */
    private static int status(ThrowingRunnable call) {
        return assertThrows(MfaException.class, call::run).getStatus();
    }

    /**
     * Lets the lambdas throw checked exceptions, and call::run adapts it to the runnable that
     * assertThrows takes.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void addProtectsOnlyWherePolicyRequiresPin() throws Exception {
        // A 3-byte and an 11-byte PIN both give 2407, a null PIN gives 2406, and asking for a
        // token before protection exists gives 2409.
        assertEquals(2407, status(() -> MfaAuthenticator.addOtpAuthProtection("123".getBytes(), context())));
        assertEquals(2407, status(() -> MfaAuthenticator.addOtpAuthProtection("12345678901".getBytes(), context())));
        assertEquals(2406, status(() -> MfaAuthenticator.addOtpAuthProtection(null, context())));
        assertEquals(2409, status(() -> MfaAuthenticator.getOtpAuthProtectionToken(PIN, null, context())));

        MfaAuthenticator.addOtpAuthProtection(PIN, context());

        assertTrue(MfaAuthenticator.isOtpAuthProtectionConfigured(context()));
        // Protection lands only on the token whose policy requires a PIN.
        assertTrue(required.isOtpAuthProtected());
        assertFalse(optional.isOtpAuthProtected());
        // Adding a second time gives 2408, and asking the protected token for a code without a
        // protection token gives 2405.
        assertEquals(2408, status(() -> MfaAuthenticator.addOtpAuthProtection(PIN, context())));
        assertEquals(2405, status(() -> otp(required).getOtp(null, null)));
        // A wrong PIN gives 2404. The right PIN's token unlocks the code recorded in setUp, while
        // the unprotected token needs none.
        assertEquals(2404, status(() -> MfaAuthenticator.getOtpAuthProtectionToken("1357".getBytes(), null, context())));
        OtpAuthProtectionToken token = MfaAuthenticator.getOtpAuthProtectionToken(PIN, null, context());
        assertEquals(requiredCode, otp(required).getOtp(null, token).getCode());
        assertEquals(requiredCode, otp(optional).getOtp(null, null).getCode());
    }

    @Test
    public void biometricUnlockUpdateReapplyAndRemove() throws Exception {
        MfaAuthenticator.addOtpAuthProtection(PIN, context());
        // The crypto object from getCryptoObject unlocks without a PIN.
        OtpAuthProtectionToken byPrompt = MfaAuthenticator.getOtpAuthProtectionToken(
                null, MfaAuthenticator.getCryptoObject(context()), context());
        assertEquals(requiredCode, otp(required).getOtp(null, byPrompt).getCode());

        byte[] newPin = "97531".getBytes(StandardCharsets.US_ASCII);
        // After the change, the old PIN fails with 2404 and only the new one unlocks.
        MfaAuthenticator.updateOtpAuthProtectionPin(PIN, newPin, null, context());
        assertEquals(2404, status(() -> MfaAuthenticator.getOtpAuthProtectionToken(PIN, null, context())));
        OtpAuthProtectionToken token = MfaAuthenticator.getOtpAuthProtectionToken(newPin, null, context());
        assertEquals(requiredCode, otp(required).getOtp(null, token).getCode());

        // Swapping the policies and reapplying moves protection from one token to the other.
        policy(required, 0);
        policy(optional, 1);
        MfaAuthenticator.reapplyOtpAuthProtection(context());
        assertFalse(required.isOtpAuthProtected());
        assertTrue(optional.isOtpAuthProtected());

        // Removal takes the current PIN. Afterwards protection is unconfigured, codes need no
        // token, and reapplying gives 2409, the same status as asking for a token before any
        // protection existed.
        MfaAuthenticator.removeOtpAuthProtection(newPin, null, context());
        assertFalse(MfaAuthenticator.isOtpAuthProtectionConfigured(context()));
        assertFalse(optional.isOtpAuthProtected());
        assertEquals(requiredCode, otp(optional).getOtp(null, null).getCode());
        assertEquals(2409, status(() -> MfaAuthenticator.reapplyOtpAuthProtection(context())));
    }

    @Test
    public void removeWithoutCredentialOnlyWhenNothingNeedsIt() throws Exception {
        MfaAuthenticator.addOtpAuthProtection(PIN, context());
        // With neither PIN nor crypto object, removal gives 2405 while a token requires
        // protection, and protection stays in place.
        assertEquals(2405, status(() -> MfaAuthenticator.removeOtpAuthProtection(null, null, context())));
        assertTrue(required.isOtpAuthProtected());
    }
}
