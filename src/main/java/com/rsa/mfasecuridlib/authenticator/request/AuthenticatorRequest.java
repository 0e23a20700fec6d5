/*
 * Collects the method specifications for a new authenticator in one owned list, filled from a
 * single item, a list or nothing, and handed out by the getter.
 */
package com.rsa.mfasecuridlib.authenticator.request;

import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the method specifications of an authenticator to add, see
 * {@link com.rsa.mfasecuridlib.MfaSecurID#addAuthenticator(AuthenticatorRequest)}.
 */
public class AuthenticatorRequest {
    private final List<AuthMethodSpecification> authMethodSpecifications = new ArrayList<>();

    public AuthenticatorRequest(AuthMethodSpecification authMethodSpecification) {
        authMethodSpecifications.add(authMethodSpecification);
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach this request; a null
     * list makes addAll throw.
     */
    public AuthenticatorRequest(List<AuthMethodSpecification> authMethodSpecifications) {
        this.authMethodSpecifications.addAll(authMethodSpecifications);
    }

    public AuthenticatorRequest() {
    }

    /**
     * Returns the field's own list, not a copy, so anything added through it becomes part of this
     * request.
     */
    public List<AuthMethodSpecification> getAuthMethodSpecifications() {
        return authMethodSpecifications;
    }
}
