/*
 * MfaException subclass with no state of its own; the error code and optional message go to
 * MfaException.
 */
package com.rsa.mfasecuridlib.exception;

public class ExpiredTokenException extends MfaException {
    public ExpiredTokenException(int errorCode) {
        super(errorCode);
    }

    public ExpiredTokenException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
