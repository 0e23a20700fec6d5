/*
 * Direct MfaException subclass with no fields; both constructors forward their arguments to
 * MfaException.
 */
package com.rsa.mfasecuridlib.exception;

public class PinRequiredException extends MfaException {
    public PinRequiredException(int errorCode) {
        super(errorCode);
    }

    public PinRequiredException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
