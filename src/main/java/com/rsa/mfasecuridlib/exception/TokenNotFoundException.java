/*
 * Extends MfaException directly; it keeps no state and hands the code and optional message to
 * MfaException.
 */
package com.rsa.mfasecuridlib.exception;

public class TokenNotFoundException extends MfaException {
    public TokenNotFoundException(int errorCode) {
        super(errorCode);
    }

    public TokenNotFoundException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
