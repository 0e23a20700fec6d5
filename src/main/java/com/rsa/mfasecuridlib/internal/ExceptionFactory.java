package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.MfaException;

/**
 * Logs an error and gives the exception for the caller to throw.
 */
public final class ExceptionFactory {
    private ExceptionFactory() {
    }

    public static MfaException create(String tag, String method, String message, int status) {
        Logger.error(tag, method, message);
        return new MfaException(message, status);
    }
}
