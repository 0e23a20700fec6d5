/*
 * A Runnable that only holds a malware-scan callback; its run body is native, and the static block
 * calls Loader.l once, on class initialization.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;

import z9.Loader;

public class CallbackRunnable implements Runnable {
    public final MalwareScanCallback callback;

    static {
        Loader.l(637996004);
    }

    public CallbackRunnable(MalwareScanCallback callback) {
        this.callback = callback;
    }

    @Override
    public native void run();
}
