package com.rsa.mfasecuridlib.model.report;

/**
 *
 * This class is <b>not</b> thread safe.
 */

@SuppressWarnings("UnusedDeclaration")
public class ThreatDefendInfoStatus extends MfaAuthReportStatus {

    /**
     * Public and mutable; getDeviceId returns this same field, so direct writes show up there.
     */
    public String deviceId;

    /**
     * @param deviceId the device ID of the report containing this status
     */
    public ThreatDefendInfoStatus(String deviceId) {
        // The value is stored as given, with no null check.
        this.deviceId = deviceId;
    }

    /**
     * Get the device id containing this status.
     *
     * @return deviceId - The device ID containing this status
     */
    public String getDeviceId() {
        // Returns whatever was last assigned, which may be null.
        return deviceId;
    }
}
