package com.rsa.mfasecuridlib.authenticator.policy;

/**
 * Base of the properties that come with an enabled feature, see
 * {@link FeaturePolicy#getFeatureProperties(FeaturePolicy.Feature)}.
 */
public class FeatureProperties {
}
