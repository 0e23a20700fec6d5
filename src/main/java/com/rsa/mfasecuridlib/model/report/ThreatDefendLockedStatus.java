package com.rsa.mfasecuridlib.model.report;

import java.util.List;

/**
 *
 * This class is <b>not</b> thread safe.
 */

@SuppressWarnings("UnusedDeclaration")
public class ThreatDefendLockedStatus extends MfaAuthReportStatus {

    /**
     * Public and mutable; the getter returns this same reference.
     */
    public List<ThreatDetails> threatDetails;

    /**
     * @param threatDetails the list of threats
     */
    public ThreatDefendLockedStatus(List<ThreatDetails> threatDetails) {
        // The list is stored as given, not copied, so later changes by the caller are visible
        // here; null is accepted.
        this.threatDetails = threatDetails;
    }

    /**
     * Get the list of locked threat details.
     *
     * @return threatDetails - The locked threat details as list of ThreatDetails.
     */
    public List<ThreatDetails> getThreatDetailsList() {
        return threatDetails;
    }
}
