package com.prinevia.zdeviceevents;

/** Reply side of a device event (used by the native listeners). */
public interface ZDeviceEventsCallback {
}
