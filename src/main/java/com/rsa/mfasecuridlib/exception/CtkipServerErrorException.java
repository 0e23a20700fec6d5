/*
 * CtkipException subtype with no fields; both constructors hand their arguments directly to
 * CtkipException.
 */
package com.rsa.mfasecuridlib.exception;

public class CtkipServerErrorException extends CtkipException {
    public CtkipServerErrorException(int errorCode) {
        super(errorCode);
    }

    public CtkipServerErrorException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
