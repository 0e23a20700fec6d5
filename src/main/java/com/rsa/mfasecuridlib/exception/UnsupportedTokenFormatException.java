/*
 * Extends MfaException directly, separate from InvalidCtfFormatException, so a
 * TokenImportFailureException handler does not receive it.
 */
package com.rsa.mfasecuridlib.exception;

public class UnsupportedTokenFormatException extends MfaException {
    public UnsupportedTokenFormatException(int errorCode) {
        super(errorCode);
    }

    public UnsupportedTokenFormatException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
