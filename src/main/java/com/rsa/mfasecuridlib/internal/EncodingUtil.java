package com.rsa.mfasecuridlib.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 text of challenge data (QR codes).
 */
public final class EncodingUtil {
    private EncodingUtil() {
    }

    /**
     * @param urlSafe true for the URL-safe alphabet, false for the standard one; padding is optional.
     * @return The decoded UTF-8 text, or null when the text is null or not Base64.
     */
    public static String decode(String text, boolean urlSafe) {
        if (text == null) {
            return null;
        }
        try {
            byte[] bytes = (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(text.trim());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
