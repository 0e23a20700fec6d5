package com.rsa.mfasecuridlib.exception;

/**
 * Base of every exception the SDK throws. The status is the SDK's numeric error code; the message
 * defaults to "MfaException <status>" when none is given.
 */
public class MfaException extends Exception {
    private final int status;

    public MfaException(int errorCode) {
        this("MfaException " + errorCode, errorCode);
    }

    public MfaException(String errorMessage, int errorCode) {
        super(errorMessage);
        this.status = errorCode;
    }

    public int getStatus() {
        return status;
    }
}
