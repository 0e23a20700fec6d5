/*
 * A device event listener that wraps a single CallbackRunnable in a final field; each event, its
 * data and the reply callback go to native onEvent.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

import z9.Loader;

public class DeviceEventAdapter implements DeviceEventListener {
    public final CallbackRunnable callbackRunnable;

    static {
        Loader.l(471464113);
    }

    public DeviceEventAdapter(CallbackRunnable runnable) {
        this.callbackRunnable = runnable;
    }

    @Override
    public native void onEvent(String event, String data, ZDeviceEventsCallback callback);
}
