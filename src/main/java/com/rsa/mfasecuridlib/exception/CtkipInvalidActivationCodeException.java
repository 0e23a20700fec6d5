/*
 * Subtype of CtkipException rather than InvalidParameterException, so it is caught with the other
 * CtkipException errors, not the parameter ones.
 */
package com.rsa.mfasecuridlib.exception;

public class CtkipInvalidActivationCodeException extends CtkipException {
    public CtkipInvalidActivationCodeException(int errorCode) {
        super(errorCode);
    }

    public CtkipInvalidActivationCodeException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
