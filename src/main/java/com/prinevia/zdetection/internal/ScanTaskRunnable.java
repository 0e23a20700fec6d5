/*
 * A Runnable for a named scan task, sharing an AtomicInteger with its creator so progress from
 * several tasks can be counted in one place; run is native.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import z9.Loader;

public class ScanTaskRunnable implements Runnable {
    public final List items;
    public final AtomicInteger counter;
    public final String taskName;
    public final MalwareScanCallback callback;

    static {
        Loader.l(324429167);
    }

    private static native Object[] $z9$B2af82028(String taskName, AtomicInteger counter, MalwareScanCallback callback, List items) ;
    private static native void $z9$E2af82028(Object thisObj, Object args) ;

    public ScanTaskRunnable(String taskName, AtomicInteger counter, MalwareScanCallback callback, List items) {
        this.callback = callback;
        this.items = items;
        this.counter = counter;
        this.taskName = taskName;
        // The four fields are set before this call, and the native arguments follow the
        // constructor's parameter order, not the order the fields were assigned in.
        Object[] args = $z9$B2af82028(taskName, counter, callback, items);
        $z9$E2af82028(this, args);
    }

    @Override
    public native void run();
}
