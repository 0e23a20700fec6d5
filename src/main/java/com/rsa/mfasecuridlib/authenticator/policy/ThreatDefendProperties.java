package com.rsa.mfasecuridlib.authenticator.policy;

/**
 * The ThreatDefendProperties class provides 3rd party apps with policy information.
 * specifically for ThreatDefend feature, that includes primary license, customer license, timestamp and override status.
 */
public class ThreatDefendProperties extends FeatureProperties {
    /**
     * All fields are public, final and set once in the constructor. The getters return the same
     * values. Null license strings are stored as given.
     */
    public final String primaryLicense;
    public final String customerLicense;
    public final boolean overrideStatus;
    public final long timestamp;

    /**
     * The parameter order differs from the field order. The two String parameters come last and
     * are easy to swap.
     */
    public ThreatDefendProperties(long timestamp, boolean overrideStatus, String primaryLicense, String customerLicense) {
        this.timestamp = timestamp;
        this.primaryLicense = primaryLicense;
        this.overrideStatus = overrideStatus;
        this.customerLicense = customerLicense;
    }

    public String getCustomerLicense() {
        return customerLicense;
    }

    public boolean getOverrideStatus() {
        return overrideStatus;
    }

    public String getPrimaryLicense() {
        return primaryLicense;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
