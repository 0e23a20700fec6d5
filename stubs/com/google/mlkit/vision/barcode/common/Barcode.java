// Stand-in for ML Kit's Barcode (barcode-scanning 17.x; its model does not run on the JVM): a code found in an image.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The code's content as text; null when it is not text. */
    public String getRawValue() {
        return rawValue;
    }
}
