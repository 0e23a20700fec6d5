package com.prinevia.api.v5;

import androidx.annotation.Nullable;

/**
 * Registration object that can be used to deregister the callback
 * that was added via addVpnStatusChangeCallback().
 */
public class ZDefendVpnStatusChangeRegistration {

    /**
     * Null marks the registration as deregistered; the field is public and can be changed from
     * outside.
     */
    public ZDefendVpnStatusChangeCallback callback;

    /**
     * Internal constructor
     */
    public ZDefendVpnStatusChangeRegistration(ZDefendVpnStatusChangeCallback callback) {
        this.callback = callback;
    }

    /**
     * Don't receive callbacks anymore.
     */
    public void deregister() {
        // Calls after the first do nothing.
        if (callback != null) {
            callback = null;
            ZDefendVpn.removeStatusChangeRegistration(this);
        }
    }

    @Nullable
    public ZDefendVpnStatusChangeCallback getCallback() {
        return callback;
    }
}
