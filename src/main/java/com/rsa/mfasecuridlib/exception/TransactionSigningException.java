/*
 * Direct MfaException subclass, not the parent of InvalidTxDataLengthException; its constructors
 * only forward the code and message.
 */
package com.rsa.mfasecuridlib.exception;

public class TransactionSigningException extends MfaException {
    public TransactionSigningException(int errorCode) {
        super(errorCode);
    }

    public TransactionSigningException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
