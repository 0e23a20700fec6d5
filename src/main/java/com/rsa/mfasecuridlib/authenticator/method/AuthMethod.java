/*
 * Abstract base with no members, so it cannot be instantiated directly.
 */
package com.rsa.mfasecuridlib.authenticator.method;

public abstract class AuthMethod {
}
