/*
 * A device event listener holding one untyped state object, fixed at construction, for its native
 * onEvent handler to use.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

import z9.Loader;

public class DeviceEventForwarder implements DeviceEventListener {
    public final Object state;

    static {
        Loader.l(-2034866737);
    }

    public DeviceEventForwarder(Object state) {
        this.state = state;
    }

    @Override
    public native void onEvent(String event, String data, ZDeviceEventsCallback callback);
}
