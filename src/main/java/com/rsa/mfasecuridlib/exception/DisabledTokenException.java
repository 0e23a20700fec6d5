/*
 * Direct MfaException subclass, separate from ExpiredTokenException; its two constructors only
 * forward the code and message.
 */
package com.rsa.mfasecuridlib.exception;

public class DisabledTokenException extends MfaException {
    public DisabledTokenException(int errorCode) {
        super(errorCode);
    }

    public DisabledTokenException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
