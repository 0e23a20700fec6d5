/*
 * Extends CtkipException with no added state; the integer code and optional message pass straight
 * to the parent constructors.
 */
package com.rsa.mfasecuridlib.exception;

public class CtkipOpenConnectionException extends CtkipException {
    public CtkipOpenConnectionException(int errorCode) {
        super(errorCode);
    }

    public CtkipOpenConnectionException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
