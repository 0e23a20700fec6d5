/*
 * Sibling of CryptoException, not a subtype: it extends MfaException directly, so catching
 * CryptoException does not catch it.
 */
package com.rsa.mfasecuridlib.exception;

public class CryptoInitializationException extends MfaException {
    public CryptoInitializationException(int errorCode) {
        super(errorCode);
    }

    public CryptoInitializationException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
