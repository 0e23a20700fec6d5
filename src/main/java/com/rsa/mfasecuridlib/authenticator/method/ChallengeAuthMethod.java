package com.rsa.mfasecuridlib.authenticator.method;

/**
 * A method through which the authenticator receives sign-in challenges (push or QR code).
 */
public class ChallengeAuthMethod extends AuthMethod {
}
