package com.rsa.mfasecuridlib.authenticator.fido.request;

import com.rsa.mfasecuridlib.authenticator.Authenticator;

import java.util.List;

/**
 * authenticatorGetAssertion: a relying party asks for a signature; the user picks one of the
 * authenticators holding a matching credential.
 */
public class CTAP20GetAssertionRequest extends CTAP20Request {
    public final boolean uvRequested;
    public final boolean upRequested;
    private final List<Authenticator> authenticators;

    public CTAP20GetAssertionRequest(byte ctapStatusCode, int status, boolean uvRequested, boolean upRequested,
                                     List<Authenticator> authenticators) {
        super(ctapStatusCode, status);
        this.uvRequested = uvRequested;
        this.upRequested = upRequested;
        this.authenticators = authenticators;
    }

    public List<Authenticator> getAuthenticators() {
        return authenticators;
    }
}
