package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.DecryptFailException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Computes a transaction signature: HmacSHA256 of the signed message under the signing key. The
 * loaded data is the 32-byte key followed by the message, as OtpAuthMethodImpl builds it.
 */
public class TransactionSigner {
    private static final int KEY_LENGTH = 32;

    private final CryptoProvider provider;
    private byte[] key;
    private byte[] message;

    public TransactionSigner(CryptoProvider provider) {
        this.provider = provider;
    }

    /** Keeps a copy of the key and message; the data passed in is wiped. */
    public void load(byte[] data) throws DecryptFailException {
        if (data.length <= KEY_LENGTH) {
            throw new DecryptFailException("signing data has no message", 2333);
        }
        key = Arrays.copyOf(data, KEY_LENGTH);
        message = Arrays.copyOfRange(data, KEY_LENGTH, data.length);
        provider.wipe(data);
    }

    public byte[] computeSignature() throws DecryptFailException {
        try {
            return provider.hmac(key, message);
        } catch (GeneralSecurityException e) {
            throw new DecryptFailException(e.getMessage(), 2333);
        }
    }
}
