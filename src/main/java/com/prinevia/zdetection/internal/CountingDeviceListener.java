/*
 * A device event listener that shares an AtomicInteger counter and a CallbackRunnable with whoever
 * built it, so counts it makes are visible to other holders of that counter; onEvent is native.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

import java.util.concurrent.atomic.AtomicInteger;

import z9.Loader;

public class CountingDeviceListener implements DeviceEventListener {
    public final AtomicInteger counter;
    public final CallbackRunnable callbackRunnable;

    static {
        Loader.l(2141688255);
    }

    private static native Object[] $z9$B4e40c7df(CallbackRunnable runnable, AtomicInteger counter) ;
    private static native void $z9$E4e40c7df(Object thisObj, Object args) ;

    public CountingDeviceListener(CallbackRunnable runnable, AtomicInteger counter) {
        this.counter = counter;
        this.callbackRunnable = runnable;
        // Runs after both fields are assigned; the Object array from the first native call is
        // handed to the second along with this object.
        Object[] args = $z9$B4e40c7df(runnable, counter);
        $z9$E4e40c7df(this, args);
    }

    @Override
    public native void onEvent(String event, String data, ZDeviceEventsCallback callback);
}
