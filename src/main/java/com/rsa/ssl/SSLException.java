package com.rsa.ssl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * SSL exception class.
 *
 */
public class SSLException extends IOException {

    /**
     * Creates a generic, untyped exception.
     */
    public SSLException() {
    }

    /**
     * Creates a new generic, untyped exception with the specified message.
     * 
     * @param s
     * 		The exception message
     */
    public SSLException(String s) {
        super(s);
    }

    /**
     * Creates a new generic, untyped exception with the specified message and
     * cause.
     * 
     * @param s
     * 		The exception message
     * @param cause
     * 		The exception cause
     */
    public SSLException(String s, Throwable cause) {
        // The cause's full stack trace is appended after three spaces. The cause itself is not
        // chained, so getCause() returns null.
        super(s + "   " + stackTraceToString(cause));
    }

    /**
     * Creates a new, generic, untyped exception with the specified cause.
     * 
     * @param cause
     * 		The exception cause
     */
    public SSLException(Throwable cause) {
        // The message is only the trace text, and no cause is chained.
        super(stackTraceToString(cause));
    }

    /**
     * Converts stack trace into string.
     * @param t The exception.
     * @return stack trace converted to string.
     */
    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // A null argument throws NullPointerException here, so both constructors that take a cause
        // need a non-null one.
        t.printStackTrace(pw);
        return sw.toString();
    }
}
