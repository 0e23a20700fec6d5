/*
 * Memberless abstract base extended by the challenge, push and QR code specifications.
 */
package com.rsa.mfasecuridlib.authenticator.request.specification;

public abstract class AuthMethodSpecification {
}
