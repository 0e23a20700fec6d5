/*
 * A MalwareScanController that holds no state and handles stopScan in native code.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdetection.api.v1.malware.MalwareScanController;

import z9.Loader;

public class ScanController implements MalwareScanController {
    static {
        Loader.l(755998279);
    }

    @Override
    public native void stopScan();
}
