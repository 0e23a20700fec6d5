package com.prinevia.api.v5;

/** Registration of a device status callback. */
public interface ZDeviceStatusRegistration {
    ZDeviceStatusCallback getCallback();

    /** Stops the callbacks. */
    void deregister();
}
