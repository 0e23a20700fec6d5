/*
 * Extends MfaException and is the parent of several Ctkip errors and of InvalidCryptoException,
 * but not of the two Ctkip URL exceptions.
 */
package com.rsa.mfasecuridlib.exception;

public class CtkipException extends MfaException {
    public CtkipException(int errorCode) {
        super(errorCode);
    }

    public CtkipException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
