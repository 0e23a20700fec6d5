/*
 * Error type under MfaException; both constructors pass the integer code, and optionally a
 * message, to MfaException.
 */
package com.rsa.mfasecuridlib.exception;

public class CryptoException extends MfaException {
    public CryptoException(int errorCode) {
        super(errorCode);
    }

    public CryptoException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
