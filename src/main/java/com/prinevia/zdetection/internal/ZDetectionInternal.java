package com.prinevia.zdetection.internal;

import com.prinevia.ThreatResponseManager;

/** Facade of the detection layer: the threat-response policy of the running SDK. */
public class ZDetectionInternal {
    private static final ThreatResponseManager threatResponseManager = new ThreatResponseManager();

    public static ThreatResponseManager getThreatResponseManager() {
        return threatResponseManager;
    }
}
