package com.rsa.mfasecuridlib.internal;

/**
 * The crypto the transaction signer uses: a keyed hash, and wiping of key material.
 */
public interface CryptoProvider {
    byte[] hmac(byte[] key, byte[] data) throws java.security.GeneralSecurityException;

    void wipe(byte[] bytes);
}
