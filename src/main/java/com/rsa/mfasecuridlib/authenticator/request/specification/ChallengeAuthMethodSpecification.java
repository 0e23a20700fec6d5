/*
 * Challenge specification with no fields, set apart from other specifications only by its class.
 */
package com.rsa.mfasecuridlib.authenticator.request.specification;

public class ChallengeAuthMethodSpecification extends AuthMethodSpecification {
}
