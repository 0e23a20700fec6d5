package com.rsa.mfasecuridlib.authenticator.fido.request;

import com.rsa.mfasecuridlib.authenticator.fido.FidoMetadata;

/**
 * authenticatorMakeCredential: a relying party asks for a new credential for the user in the
 * metadata.
 */
public class CTAP20MakeCredentialRequest extends CTAP20Request {
    public final boolean uvRequested;
    private final FidoMetadata fidoMetadata;

    public CTAP20MakeCredentialRequest(byte ctapStatusCode, int status, boolean uvRequested, FidoMetadata fidoMetadata) {
        super(ctapStatusCode, status);
        this.uvRequested = uvRequested;
        this.fidoMetadata = fidoMetadata;
    }

    public FidoMetadata getFidoMetadata() {
        return fidoMetadata;
    }
}
