/*
 * TokenImportFailureException subtype unrelated to XmlParseException; handlers for
 * TokenImportFailureException or MfaException receive it.
 */
package com.rsa.mfasecuridlib.exception;

public class SdtidFileParseException extends TokenImportFailureException {
    public SdtidFileParseException(int errorCode) {
        super(errorCode);
    }

    public SdtidFileParseException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
