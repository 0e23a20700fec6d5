package com.rsa.mfasecuridlib.authenticator.fido;

/**
 * The relying party and user a FIDO request is about, as shown to the user for approval.
 */
public class FidoMetadata {
    private final FidoRelyingPartyInfo fidoRelyingPartyInfo;
    private final FidoUserInfo fidoUserInfo;
    /** Creation time of the credential in epoch milliseconds; 0 for a credential being made. */
    public final long createdDate;

    public FidoMetadata(FidoRelyingPartyInfo fidoRelyingPartyInfo, FidoUserInfo fidoUserInfo, long createdDate) {
        this.fidoRelyingPartyInfo = fidoRelyingPartyInfo;
        this.fidoUserInfo = fidoUserInfo;
        this.createdDate = createdDate;
    }

    public FidoRelyingPartyInfo getFidoRelyingPartyInfo() {
        return fidoRelyingPartyInfo;
    }

    public FidoUserInfo getFidoUserInfo() {
        return fidoUserInfo;
    }
}
