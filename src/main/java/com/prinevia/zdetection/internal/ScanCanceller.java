/*
 * A MalwareScanController with no fields, whose stopScan is entirely native.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdetection.api.v1.malware.MalwareScanController;

import z9.Loader;

public class ScanCanceller implements MalwareScanController {
    static {
        Loader.l(-313970675);
    }

    @Override
    public native void stopScan();
}
