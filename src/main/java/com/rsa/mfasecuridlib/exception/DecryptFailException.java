/*
 * Extends MfaException directly and is unrelated to CryptoException, so catching CryptoException
 * does not catch it.
 */
package com.rsa.mfasecuridlib.exception;

public class DecryptFailException extends MfaException {
    public DecryptFailException(int errorCode) {
        super(errorCode);
    }

    public DecryptFailException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
