/*
 * TokenImportFailureException subtype, so handlers for that class or for MfaException also receive
 * it; its constructors only forward arguments.
 */
package com.rsa.mfasecuridlib.exception;

public class CtfExpiredDeathDateException extends TokenImportFailureException {
    public CtfExpiredDeathDateException(int errorCode) {
        super(errorCode);
    }

    public CtfExpiredDeathDateException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
