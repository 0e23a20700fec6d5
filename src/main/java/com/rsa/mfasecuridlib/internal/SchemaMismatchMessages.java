package com.rsa.mfasecuridlib.internal;

/**
 * Builds the message of a failed schema validation: table, expected shape, found shape.
 */
public final class SchemaMismatchMessages {
    private SchemaMismatchMessages() {
    }

    public static String format(String table, Object expected, String found, Object existing) {
        return table + expected + found + existing;
    }
}
