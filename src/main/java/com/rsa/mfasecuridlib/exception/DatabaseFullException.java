/*
 * Direct MfaException subclass with no fields; it passes the integer code, and an optional
 * message, to MfaException.
 */
package com.rsa.mfasecuridlib.exception;

public class DatabaseFullException extends MfaException {
    public DatabaseFullException(int errorCode) {
        super(errorCode);
    }

    public DatabaseFullException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
