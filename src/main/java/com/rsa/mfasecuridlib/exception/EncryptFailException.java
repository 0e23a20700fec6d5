/*
 * Extends MfaException directly, like DecryptFailException, so neither is a CryptoException; its
 * constructors only forward arguments.
 */
package com.rsa.mfasecuridlib.exception;

public class EncryptFailException extends MfaException {
    public EncryptFailException(int errorCode) {
        super(errorCode);
    }

    public EncryptFailException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
