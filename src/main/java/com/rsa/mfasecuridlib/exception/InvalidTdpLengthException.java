/*
 * Direct MfaException subclass, not below InvalidLengthException; its constructors pass the code
 * and optional message to MfaException.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidTdpLengthException extends MfaException {
    public InvalidTdpLengthException(int errorCode) {
        super(errorCode);
    }

    public InvalidTdpLengthException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
