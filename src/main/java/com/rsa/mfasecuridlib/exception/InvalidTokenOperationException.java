/*
 * MfaException subclass without added state; the integer code, plus a message in the second
 * constructor, go to MfaException.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidTokenOperationException extends MfaException {
    public InvalidTokenOperationException(int errorCode) {
        super(errorCode);
    }

    public InvalidTokenOperationException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
