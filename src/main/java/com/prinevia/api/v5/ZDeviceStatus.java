package com.prinevia.api.v5;

/** Device status of a tenant, as reported by ZDefend. */
public interface ZDeviceStatus {
}
