/*
 * A device event listener keeping an untyped state object fixed at construction; event names, data
 * and the reply callback go to native code.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

import z9.Loader;

public class DeviceEventRelay implements DeviceEventListener {
    public final Object state;

    static {
        Loader.l(-1609238590);
    }

    public DeviceEventRelay(Object state) {
        this.state = state;
    }

    @Override
    public native void onEvent(String eventName, String eventData, ZDeviceEventsCallback callback);
}
