/*
 * Callback interface through which a caller receives a non-null ZDeviceStatus.
 */
package com.prinevia.api.v5;

import androidx.annotation.NonNull;

/**
 * ZDeviceStatus handler.
 */
public interface ZDeviceStatusCallback {
    void onDeviceStatus(@NonNull ZDeviceStatus status);
}
