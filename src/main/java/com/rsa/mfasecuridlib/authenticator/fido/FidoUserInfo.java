package com.rsa.mfasecuridlib.authenticator.fido;

/**
 * A FIDO user account at a relying party: its user handle, account name, display name and icon.
 */
public class FidoUserInfo {
    public final byte[] id;
    private final String name;
    private final String displayName;
    public final String icon;

    public FidoUserInfo(byte[] id, String name, String displayName, String icon) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
