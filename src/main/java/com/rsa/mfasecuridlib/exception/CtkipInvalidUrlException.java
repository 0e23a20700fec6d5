/*
 * Despite its Ctkip name it extends InvalidParameterException, not CtkipException, so a catch for
 * CtkipException does not receive it.
 */
package com.rsa.mfasecuridlib.exception;

public class CtkipInvalidUrlException extends InvalidParameterException {
    public CtkipInvalidUrlException(int errorCode) {
        super(errorCode);
    }

    public CtkipInvalidUrlException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
