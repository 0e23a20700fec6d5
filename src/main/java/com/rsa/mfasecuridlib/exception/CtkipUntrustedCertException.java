/*
 * Another CtkipException subtype, caught by handlers for CtkipException or MfaException; it
 * declares no fields of its own.
 */
package com.rsa.mfasecuridlib.exception;

public class CtkipUntrustedCertException extends CtkipException {
    public CtkipUntrustedCertException(int errorCode) {
        super(errorCode);
    }

    public CtkipUntrustedCertException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
