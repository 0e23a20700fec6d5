/*
 * Extends MfaException directly; InvalidPinLengthException, InvalidTdpLengthException and
 * InvalidTxDataLengthException are not its subtypes.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidLengthException extends MfaException {
    public InvalidLengthException(int errorCode) {
        super(errorCode);
    }

    public InvalidLengthException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
