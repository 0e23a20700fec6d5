package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.policy.FeaturePolicy;
import com.rsa.mfasecuridlib.authenticator.policy.FeatureProperties;
import com.rsa.mfasecuridlib.authenticator.policy.ThreatDefendProperties;

/**
 * The feature policy of an authenticator, over its option_protected row (text switches hold
 * "true" or "false") and its licence row.
 */
public class FeaturePolicyImpl extends FeaturePolicy {
    private final OptionProtectedEntity options;
    private final LicenseEntity license;

    public FeaturePolicyImpl(OptionProtectedEntity options, LicenseEntity license) {
        this.options = options;
        this.license = license;
    }

    @Override
    public boolean isFeatureEnabled(Feature feature) {
        switch (feature) {
            case Fido:
                return Boolean.parseBoolean(options.fidoFeature);
            case FidoBle:
                return options.fidoBleFeature != 0;
            case QRCode:
                return Boolean.parseBoolean(options.qrcodeFeature);
            case ThreatDefend:
                return Boolean.parseBoolean(options.defendFeature);
            case ThreatShield:
                return Boolean.parseBoolean(options.shieldFeature);
            default:
                return Boolean.parseBoolean(options.defendUnlock);
        }
    }

    /**
     * ThreatDefend has properties: the authenticator's own licence when it has one (which then
     * overrides), else the licence row's master and customer licences. Other features have none.
     */
    @Override
    public FeatureProperties getFeatureProperties(Feature feature) {
        if (feature != Feature.ThreatDefend) {
            return null;
        }
        String customer = license == null ? null : license.customerLicense;
        if (options.defendLicense != null && !options.defendLicense.isEmpty()) {
            return new ThreatDefendProperties(options.defendTimestamp, true, options.defendLicense, customer);
        }
        if (license == null) {
            return null;
        }
        return new ThreatDefendProperties(license.timestamp, false, license.masterLicense, customer);
    }
}
