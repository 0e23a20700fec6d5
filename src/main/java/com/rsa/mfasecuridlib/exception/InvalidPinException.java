/*
 * MfaException subclass separate from InvalidPinLengthException and PinRequiredException; it adds
 * no fields.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidPinException extends MfaException {
    public InvalidPinException(int errorCode) {
        super(errorCode);
    }

    public InvalidPinException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
