package com.rsa.mfasecuridlib.authenticator.policy;

/**
 * Use the FeaturePolicy class to determine whether a feature is enabled for the user, and to get the feature properties.
 */
abstract public class FeaturePolicy extends AuthenticatorPolicy {
    /**
     * Callers pass these constants to isFeatureEnabled and getFeatureProperties. Renaming or
     * reordering a constant changes its name() or ordinal().
     */
    public enum Feature {
        Fido,
        FidoBle,
        QRCode,
        ThreatDefend,
        ThreatShield,
        DefendUnlock
    }

    /**
     * Checks if whether a feature is enabled for the user.
     * @param feature The feature to be checked.
     * @return True if feature is enabled.
     */
    abstract public boolean isFeatureEnabled(Feature feature);

    /**
     * Gets the feature properties of given feature.
     * @param feature For which the property is to be retrieved.
     * @return The feature property.
     */
    abstract public FeatureProperties getFeatureProperties(Feature feature);
}
