/*
 * Direct MfaException subclass and parent of the three Ctf exceptions, InvalidCtfFormatException
 * and SdtidFileParseException.
 */
package com.rsa.mfasecuridlib.exception;

public class TokenImportFailureException extends MfaException {
    public TokenImportFailureException(int errorCode) {
        super(errorCode);
    }

    public TokenImportFailureException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
