/*
 * Status for a report with no threat, carrying no data.
 */
package com.rsa.mfasecuridlib.model.report;

@SuppressWarnings("UnusedDeclaration")
public class ThreatDefendNormalStatus extends MfaAuthReportStatus {

    public ThreatDefendNormalStatus(){}
}
