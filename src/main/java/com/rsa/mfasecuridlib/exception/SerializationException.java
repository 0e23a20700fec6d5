/*
 * MfaException subclass with two forwarding constructors: one takes the code alone, the other a
 * message followed by the code.
 */
package com.rsa.mfasecuridlib.exception;

public class SerializationException extends MfaException {
    public SerializationException(int errorCode) {
        super(errorCode);
    }

    public SerializationException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
