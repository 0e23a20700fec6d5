package com.rsa.mfasecuridlib.model;

/**
 * Proof that the user unlocked OTP protection, see
 * {@link com.rsa.mfasecuridlib.authenticator.MfaAuthenticator#getOtpAuthProtectionToken}. It is
 * handed to {@link com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod#getOtp} as it is.
 */
public class OtpAuthProtectionToken {
    private final byte[] value;

    public OtpAuthProtectionToken(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }
}
