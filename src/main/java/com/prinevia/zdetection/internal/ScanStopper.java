/*
 * A stateless MalwareScanController whose stopScan is implemented natively.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdetection.api.v1.malware.MalwareScanController;

import z9.Loader;

public class ScanStopper implements MalwareScanController {
    static {
        Loader.l(-1116844537);
    }

    @Override
    public native void stopScan();
}
