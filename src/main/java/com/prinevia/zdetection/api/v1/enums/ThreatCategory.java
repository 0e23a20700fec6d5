package com.prinevia.zdetection.api.v1.enums;

/** What a threat concerns. */
public enum ThreatCategory {
    APPLICATION,
    NETWORK,
    DEVICE
}
