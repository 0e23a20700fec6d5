package com.rsa.mfasecuridlib.internal;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Overwrites key material once it is no longer needed, and computes HmacSHA256 for the
 * transaction signer.
 */
public class SecureBytesWiper implements CryptoProvider {
    @Override
    public byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** Null is ignored, so it can be called in finally blocks before the bytes exist. */
    @Override
    public void wipe(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
