/*
 * Pairs each threat type with the integer stored in a Threat's threatInternalId and with its
 * category. For example, NETWORK_MITM is stored as 4 with category NETWORK, and
 * ThreatResponseManager's block list holds these integers.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ThreatCategory;

/** Threat types by their stored id (threatInternalId) and category. */
public enum ThreatType {
    APK_SUSPECTED(1, ThreatCategory.APPLICATION),
    SIDELOADED_APP(2, ThreatCategory.APPLICATION),
    OUT_OF_COMPLIANCE_APP(3, ThreatCategory.APPLICATION),
    NETWORK_MITM(4, ThreatCategory.NETWORK),
    OUT_OF_COMPLIANCE_OS(5, ThreatCategory.DEVICE);

    private final int value;
    private final ThreatCategory category;

    ThreatType(int value, ThreatCategory category) {
        this.value = value;
        this.category = category;
    }

    public int getValue() {
        return value;
    }

    public ThreatCategory getThreatCategory() {
        return category;
    }
}
