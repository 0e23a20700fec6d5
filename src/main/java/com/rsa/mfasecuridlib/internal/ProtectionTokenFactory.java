package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;

/**
 * Makes the token that unlocks protected OTP seeds. It keeps its own copy of the key, so the
 * caller may wipe the one it passed.
 */
public final class ProtectionTokenFactory {
    private ProtectionTokenFactory() {
    }

    public static OtpAuthProtectionToken create(byte[] pinKey) {
        return new OtpAuthProtectionToken(pinKey.clone());
    }
}
