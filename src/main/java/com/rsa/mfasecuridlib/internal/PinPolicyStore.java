package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

/**
 * The PIN policies of the authenticators.
 */
public class PinPolicyStore {
    public final MfaDatabasePlain database;

    public PinPolicyStore(MfaDatabasePlain database) {
        this.database = database;
    }

    /** @return The policy, or null when the authenticator has none. */
    public PinPolicyEntity findPinPolicy(long authenticatorId) {
        return database.pinPolicyDao().findByAuthenticatorId(authenticatorId);
    }
}
