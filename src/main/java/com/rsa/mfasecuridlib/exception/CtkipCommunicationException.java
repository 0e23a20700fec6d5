/*
 * CtkipException subtype, so a catch for CtkipException or MfaException receives it; it only
 * forwards the code and message.
 */
package com.rsa.mfasecuridlib.exception;

public class CtkipCommunicationException extends CtkipException {
    public CtkipCommunicationException(int errorCode) {
        super(errorCode);
    }

    public CtkipCommunicationException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
