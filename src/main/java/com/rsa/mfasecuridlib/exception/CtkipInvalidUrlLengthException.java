/*
 * InvalidParameterException subtype unrelated to InvalidLengthException; catching
 * InvalidParameterException or MfaException receives it, but catching CtkipException does not.
 */
package com.rsa.mfasecuridlib.exception;

public class CtkipInvalidUrlLengthException extends InvalidParameterException {
    public CtkipInvalidUrlLengthException(int errorCode) {
        super(errorCode);
    }

    public CtkipInvalidUrlLengthException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
