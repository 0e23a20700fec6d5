/*
 * Extends CtkipException rather than CryptoException, so it is caught with the CtkipException
 * errors, not the crypto ones.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidCryptoException extends CtkipException {
    public InvalidCryptoException(int errorCode) {
        super(errorCode);
    }

    public InvalidCryptoException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
