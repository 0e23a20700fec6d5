package com.rsa.mfasecuridlib.authenticator;

import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;

import java.util.List;

/**
 * Base of every authenticator: an identity with a list of authentication methods.
 */
public abstract class Authenticator {
    /**
     * @return The identifier that stays the same for this authenticator across app starts.
     */
    public abstract String getUniqueId();

    /**
     * @return The authentication methods of this authenticator.
     */
    public abstract List<AuthMethod> getAuthMethods();

    /**
     * Finds the first method that is an instance of the given type.
     *
     * @return The method, or null when the authenticator has none of that type.
     */
    public <T extends AuthMethod> T getAuthMethod(Class<T> type) {
        for (AuthMethod method : getAuthMethods()) {
            if (type.isInstance(method)) {
                return type.cast(method);
            }
        }
        return null;
    }
}
