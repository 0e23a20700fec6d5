package com.prinevia.api.v5;

/** State of ZDefend's HTTPS content inspection. */
public enum ZContentInspectionMode {
    DISABLED,
    ENABLED
}
