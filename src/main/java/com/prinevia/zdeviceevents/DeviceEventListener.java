package com.prinevia.zdeviceevents;

/** Receives device events of the detection layer. */
public interface DeviceEventListener {
    void onEvent(String event, String data, ZDeviceEventsCallback callback);
}
