package com.prinevia.api.v5;

/** A threat reported by ZDefend. */
public interface ZDefendThreat {
    /** Threat severities in rising order; HIDDEN is the lowest. */
    enum ZThreatSeverity {
        HIDDEN,
        LOW,
        ELEVATED,
        CRITICAL
    }
}
