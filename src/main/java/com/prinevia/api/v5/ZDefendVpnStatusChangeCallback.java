package com.prinevia.api.v5;

/** Receives VPN status changes on the main thread. */
public interface ZDefendVpnStatusChangeCallback {
    void onVpnStatusChange(ZDefendVpnStatus status);
}
