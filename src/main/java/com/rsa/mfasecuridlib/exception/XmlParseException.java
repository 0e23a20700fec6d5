/*
 * Extends MfaException directly, unlike SdtidFileParseException, so TokenImportFailureException
 * handlers do not catch it.
 */
package com.rsa.mfasecuridlib.exception;

public class XmlParseException extends MfaException {
    public XmlParseException(int errorCode) {
        super(errorCode);
    }

    public XmlParseException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
