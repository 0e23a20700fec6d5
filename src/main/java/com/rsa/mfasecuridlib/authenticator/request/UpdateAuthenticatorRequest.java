/*
 * Abstract update request whose constructors hand one specification or a list straight to
 * AuthenticatorRequest; the no-argument form implicitly calls AuthenticatorRequest's no-argument
 * constructor.
 */
package com.rsa.mfasecuridlib.authenticator.request;

import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;

import java.util.List;

public abstract class UpdateAuthenticatorRequest extends AuthenticatorRequest {
    public UpdateAuthenticatorRequest(AuthMethodSpecification authMethodSpecification) {
        super(authMethodSpecification);
    }

    public UpdateAuthenticatorRequest(List<AuthMethodSpecification> authMethodSpecifications) {
        super(authMethodSpecifications);
    }

    public UpdateAuthenticatorRequest() {
    }
}
