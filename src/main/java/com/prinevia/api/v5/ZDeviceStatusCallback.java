package com.prinevia.api.v5;

import h.NonNull;

/**
 * ZDeviceStatus handler.
 */
public interface ZDeviceStatusCallback {
    /**
     * Receives the device status, which is declared non-null.
     */
    void onDeviceStatus(@NonNull ZDeviceStatus status);
}
