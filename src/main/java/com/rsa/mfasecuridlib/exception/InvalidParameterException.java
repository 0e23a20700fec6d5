/*
 * MfaException subclass that both Ctkip URL exceptions extend, so catching it also receives those
 * two.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidParameterException extends MfaException {
    public InvalidParameterException(int errorCode) {
        super(errorCode);
    }

    public InvalidParameterException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
