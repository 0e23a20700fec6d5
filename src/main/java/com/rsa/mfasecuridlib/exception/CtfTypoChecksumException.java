/*
 * Specialises TokenImportFailureException without adding state; the code and optional message go
 * to the parent constructors.
 */
package com.rsa.mfasecuridlib.exception;

public class CtfTypoChecksumException extends TokenImportFailureException {
    public CtfTypoChecksumException(int errorCode) {
        super(errorCode);
    }

    public CtfTypoChecksumException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
