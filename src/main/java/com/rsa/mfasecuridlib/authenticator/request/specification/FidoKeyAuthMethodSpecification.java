package com.rsa.mfasecuridlib.authenticator.request.specification;

/**
 * This class represents configuration parameters needed by FIDO authentication method for enrollment.
 */
public class FidoKeyAuthMethodSpecification  extends AuthMethodSpecification{
}
