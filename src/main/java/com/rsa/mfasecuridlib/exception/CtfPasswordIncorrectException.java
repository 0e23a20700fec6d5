/*
 * TokenImportFailureException subtype distinct from InvalidPasswordException, which extends
 * MfaException directly; a catch for one misses the other.
 */
package com.rsa.mfasecuridlib.exception;

public class CtfPasswordIncorrectException extends TokenImportFailureException {
    public CtfPasswordIncorrectException(int errorCode) {
        super(errorCode);
    }

    public CtfPasswordIncorrectException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
