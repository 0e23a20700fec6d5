/*
 * Extends MfaException directly, not InvalidLengthException or TransactionSigningException, so
 * catches for those two miss it.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidTxDataLengthException extends MfaException {
    public InvalidTxDataLengthException(int errorCode) {
        super(errorCode);
    }

    public InvalidTxDataLengthException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
