/*
 * Push method specification holding one final push token, set in the constructor and returned as
 * is; null is not rejected.
 */
package com.rsa.mfasecuridlib.authenticator.request.specification;

public class PushAuthMethodSpecification extends AuthMethodSpecification {
    private final String pushToken;

    public PushAuthMethodSpecification(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getPushToken() {
        return this.pushToken;
    }
}
