package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/**
 * Turns a MAC into a decimal code of the given length by HOTP's dynamic truncation (RFC 4226):
 * 31 bits taken at the offset the last byte names, modulo 10^length, zero-padded.
 */
public final class SignatureFormatter {
    private SignatureFormatter() {
    }

    public static String toShortString(byte[] mac, int length) throws InvalidParameterException {
        if (mac == null || mac.length < 20 || length < 1 || length > 10) {
            throw new InvalidParameterException("a code needs a MAC of 20 bytes or more and 1 to 10 digits", 2332);
        }
        int offset = mac[mac.length - 1] & 0x0f;
        long value = ((mac[offset] & 0x7fL) << 24) | ((mac[offset + 1] & 0xffL) << 16)
                | ((mac[offset + 2] & 0xffL) << 8) | (mac[offset + 3] & 0xffL);
        StringBuilder code = new StringBuilder(Long.toString(value % (long) Math.pow(10, length)));
        while (code.length() < length) {
            code.insert(0, '0');
        }
        return code.toString();
    }
}
