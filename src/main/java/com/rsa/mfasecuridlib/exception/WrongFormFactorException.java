/*
 * Direct MfaException subclass with no fields; the integer code and optional message are forwarded
 * to MfaException.
 */
package com.rsa.mfasecuridlib.exception;

public class WrongFormFactorException extends MfaException {
    public WrongFormFactorException(int errorCode) {
        super(errorCode);
    }

    public WrongFormFactorException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
