// Stand-in for ML Kit's BarcodeScanning (barcode-scanning 17.x; its model does not run on the JVM).
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
