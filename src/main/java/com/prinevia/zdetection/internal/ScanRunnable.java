/*
 * A Runnable that carries one scan request: a raw List of items, a scan type, a boolean and the
 * callback that receives results, all fixed at construction.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;

import java.util.List;

import z9.Loader;

public class ScanRunnable implements Runnable {
    public final List items;
    public final boolean flag;
    public final ScanType scanType;
    public final MalwareScanCallback callback;

    static {
        Loader.l(1155072584);
    }

    private static native Object[] $z9$Bbabd6443(MalwareScanCallback callback, List items, ScanType scanType, boolean flag) ;
    private static native void $z9$Ebabd6443(Object thisObj, Object args) ;

    public ScanRunnable(MalwareScanCallback callback, List items, ScanType scanType, boolean flag) {
        this.scanType = scanType;
        this.items = items;
        this.flag = flag;
        this.callback = callback;
        // The arguments go in the same order as the constructor's, callback first, while the
        // fields above are assigned in a different order; the returned array then goes to the
        // second native call with this object.
        Object[] args = $z9$Bbabd6443(callback, items, scanType, flag);
        $z9$Ebabd6443(this, args);
    }

    @Override
    public native void run();
}
