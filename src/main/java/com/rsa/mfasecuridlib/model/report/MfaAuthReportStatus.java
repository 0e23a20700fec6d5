package com.rsa.mfasecuridlib.model.report;

/**
 * Base type of the statuses contained in an authentication report.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class MfaAuthReportStatus {

}
