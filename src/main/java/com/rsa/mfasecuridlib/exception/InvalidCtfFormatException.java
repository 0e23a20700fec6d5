/*
 * TokenImportFailureException subtype; handlers for TokenImportFailureException or MfaException
 * receive it, and it adds no fields.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidCtfFormatException extends TokenImportFailureException {
    public InvalidCtfFormatException(int errorCode) {
        super(errorCode);
    }

    public InvalidCtfFormatException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
