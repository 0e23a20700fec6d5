/*
 * Direct MfaException subclass, not a parent of CtfPasswordIncorrectException; its constructors
 * only forward the code and message.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidPasswordException extends MfaException {
    public InvalidPasswordException(int errorCode) {
        super(errorCode);
    }

    public InvalidPasswordException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
