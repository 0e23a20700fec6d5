package com.rsa.mfasecuridlib.internal;

/**
 * Starts a log message about a method; values are appended to the returned builder.
 */
public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static StringBuilder forMethod(String method) {
        return new StringBuilder(method).append(": ");
    }
}
