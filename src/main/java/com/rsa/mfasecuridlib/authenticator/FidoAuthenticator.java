package com.rsa.mfasecuridlib.authenticator;

import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;

import java.util.List;

/**
 * The {@link FidoAuthenticator} class represents the FIDO Security Key authenticator
 */
public abstract class FidoAuthenticator extends Authenticator {
    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String getUniqueId();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract List<AuthMethod> getAuthMethods();
}
