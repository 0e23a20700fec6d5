/*
 * Direct MfaException subclass with two constructors, one taking only the integer code and one
 * taking a message before the code.
 */
package com.rsa.mfasecuridlib.exception;

public class InvalidDeviceBindingException extends MfaException {
    public InvalidDeviceBindingException(int errorCode) {
        super(errorCode);
    }

    public InvalidDeviceBindingException(String errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }
}
