/*
 * Extends MfaException directly rather than InvalidPinException or InvalidLengthException, so a
 * catch for either of those misses it.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidPinLengthException extends MfaException {
    public InvalidPinLengthException(int errorCode) {
        super(errorCode);
    }

    public InvalidPinLengthException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
