package com.rsa.mfasecuridlib.authenticator.policy;

/**
 * Base of the policies an authenticator receives from its server, see
 * {@link com.rsa.mfasecuridlib.authenticator.MfaAuthenticator#getCachedAuthenticatorPolicies()}.
 */
public abstract class AuthenticatorPolicy {
}
