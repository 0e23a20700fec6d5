package com.rsa.mfasecuridlib.authenticator.fido;

/**
 * A FIDO relying party: its id (a domain), its display name and icon.
 */
public class FidoRelyingPartyInfo {
    private final String rpId;
    private final String displayName;
    public final String icon;

    public FidoRelyingPartyInfo(String rpId, String displayName, String icon) {
        this.rpId = rpId;
        this.displayName = displayName;
        this.icon = icon;
    }

    public String getRpId() {
        return rpId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
