package com.prinevia.api.v5;

import a5.DefendImpl;

import androidx.annotation.Nullable;

/**
 * Indicates if the VPN is running and also indicates if the instance is currently <br/>
 * started from ZDefendVpn instance or ZSendPacketVpn instance.
 */
public class ZDefendVpnStatus {

    private final ZContentInspectionMode contentInspectionMode;
    private final ZVpnRunningState runningState;
    private final boolean isNetworkSinkholeEnabled;
    private final boolean isTunnelUnsecuredTrafficEnabled;
    private final boolean isUserControlAllowed;

    /**
     * Snapshots every field at construction through settings and registry requests. Each instance
     * is a fixed view of that moment.
     */
    public ZDefendVpnStatus() {
        contentInspectionMode = DefendImpl.getContentInspectionMode();

        // The running variant depends only on whether a ZDefendVpn instance exists now, not on
        // which API started the VPN.
        runningState = ZDefendVpn.isVpnRunning() ?
                (ZDefendVpn.instance != null ? ZVpnRunningState.ZVPN_RUNNING : ZVpnRunningState.ZSENDPACKETVPN_RUNNING) :
                ZVpnRunningState.ZVPN_STOPPED;

        isUserControlAllowed = ZDefendVpn.isEndUserControlAllowed();

        isNetworkSinkholeEnabled = ZDefendVpn.isSinkholeEnabled();

        isTunnelUnsecuredTrafficEnabled = ZDefendVpn.isSecureTunnelEnabled();
    }

    @Override
    public boolean equals(@Nullable Object object) {

        // Null or another type is never equal, so comparing against an unset lastStatus gives
        // false.
        if ( !(object instanceof ZDefendVpnStatus) ) {
            return false;
        }

        final ZDefendVpnStatus that = (ZDefendVpnStatus) object;
        // A field left out of this comparison never triggers a status change callback when it
        // changes.
        return (runningState == that.runningState)
                && (isNetworkSinkholeEnabled == that.isNetworkSinkholeEnabled)
                && (isTunnelUnsecuredTrafficEnabled == that.isTunnelUnsecuredTrafficEnabled)
                && (contentInspectionMode == that.contentInspectionMode)
                && (isUserControlAllowed == that.isUserControlAllowed);
    }

    /**
     * The api for checking the ZDefend's state of content inspection mode and the general mode of
     *     HTTPS traffic manipulation protection that ZDefend offers.
     */
    public ZContentInspectionMode getContentInspectionMode() {
        return contentInspectionMode;
    }

    /**
     * The ZDefend VPN network protection (sinkhole) state.
     */
    public boolean isNetworkSinkholeEnabled() {
        return isNetworkSinkholeEnabled;
    }

    /**
     * Indicates if the ZDefendVpn is configured to support unsecured http traffic.
     */
    public boolean isTunnelUnsecuredTrafficEnabled() {
        return isTunnelUnsecuredTrafficEnabled;
    }

    /**
     * Indicates if end-user control of the VPN is allowed by the ZDefend policy.
     */
    public boolean isUserControlAllowed() {
        return isUserControlAllowed;
    }

    /**
     * The running state of the vpn.
     */
    public ZVpnRunningState getRunningState() {
        return runningState;
    }

    /**
     * The running state of the vpn.  Indicates if the vpn is stopped
     *     or the instance of how the vpn is running.
     */
    public enum ZVpnRunningState {
        /**
         * The VPN is currently stopped.
         */
        ZVPN_STOPPED,
        /**
         * The VPN is running and a ZDefendVpn instance exists.
         */
        ZVPN_RUNNING,
        /**
         * The VPN is running without a ZDefendVpn instance (ZSendPacketVpn).
         */
        ZSENDPACKETVPN_RUNNING
    }
}
