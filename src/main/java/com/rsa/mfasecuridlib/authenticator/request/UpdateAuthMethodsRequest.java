/*
 * Concrete update request that passes either a single auth method specification or a list of them
 * straight to the matching UpdateAuthenticatorRequest constructor, adding no state.
 */
package com.rsa.mfasecuridlib.authenticator.request;

import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;

import java.util.List;

public class UpdateAuthMethodsRequest extends UpdateAuthenticatorRequest {
    public UpdateAuthMethodsRequest(AuthMethodSpecification authMethodSpecification) {
        super(authMethodSpecification);
    }

    public UpdateAuthMethodsRequest(List<AuthMethodSpecification> authMethodSpecifications) {
        super(authMethodSpecifications);
    }
}
