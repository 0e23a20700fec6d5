package com.prinevia.api.v5;

import android.net.VpnService;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

import a5.SettingsStore;
import a5.DefendImpl;
import a5.ModuleRegistry;

/**
 * Controls the ZDefend embedded service and provides access to the MTP VPN and the sendPacket VPN.
 */
@SuppressWarnings("unused")
public class ZDefendPartner {

    ///////////////////////////// MTP VPN ///////////////////////////////////////

    /**
     * Get the MTP VPN instance
     *
     * @return a ZDefendVpn instance
     */
    public static @NonNull ZDefendVpn getZDefendVpnInstance() {
        return ZDefendVpn.getInstance();
    }

    ///////////////////////////// sendPacket VPN ///////////////////////////////////////

    /**
     * get the sendPacket VPN instance.
     *
     * @param vpnService - the android VpnService for the sendPacket VPN
     *
     * @return ZSendPacketVpn instance
     */
    public static @NonNull ZSendPacketVpn getZSendPacketVpnInstance(VpnService vpnService) {
        return ZSendPacketVpn.getInstance(vpnService);
    }

    /**
     * Check if sinkhole is enabled.
     *
     * @return true if enabled
     */
    public static boolean isSinkholeEnabled() {
        // Any one of these three keys being true counts as sinkhole enabled. A missing key reads
        // as false, and checking stops at the first true.
        return SettingsStore.getBoolean(
                "com.prinevia.action.sinkhole", Boolean.FALSE).booleanValue() ||
                SettingsStore.getBoolean("com.prinevia.zdefend.action.sinkhole", Boolean.FALSE).booleanValue() ||
                SettingsStore.getBoolean("com.prinevia.action.remote_vpn", Boolean.FALSE).booleanValue();
    }


    /**
     * Login with partner credentials.
     *
     * @param partnerLicense - partner license
     */
    public static void loginWithLicense(@NonNull String partnerLicense) {

        // The license-only login passes an empty credential to the same login call.
        DefendImpl.login(partnerLicense, "");

    }


    /**
     * Login with partner credentials.
     *
     * @param partnerLicense - partner license
     * @param partnerCredential - partner credential token
     */
    public static void loginWithLicense(@NonNull String partnerLicense, @NonNull String partnerCredential) {

        DefendImpl.login(partnerLicense, partnerCredential);

    }


    /**
     * Logout
     */
    public static void logout() {
        DefendImpl.logout();

    }



    ///////////////////////////// Interrogation ///////////////////////////////////////

    /**
     * Query end user device control status.
     *
     * @return true if control enabled
      */
    public
    static boolean isEndUserControlAllowed() {

        // The method reference needs a holder it can write into, so the reply goes into this
        // reference rather than a local String.
        final AtomicReference<String> response = new AtomicReference<>();
        ModuleRegistry.getInstance().request(
                "com.prinevia.securewebapi.allow_end_user_control",
                "{}",
                response::set);

        // Returns false unless the callback has set exactly "true" by the time sendCommand
        // returns. A null reply, a missing reply or any other text gives false.
        return "true".equals(response.get());
    }

    /**
     * Query local secure tunnel status.
     *
     * @return true if enabled
     */
    public static boolean isSecureTunnelEnabled() {
        return SettingsStore.getBoolean(
                "com.prinevia.action.secure_tunnel", Boolean.FALSE).booleanValue();
    }


    /**
     * Query local mtp vpn client status.
     *
     * @return true if running
     */
    public static boolean isZvpnRunning() {
        final AtomicReference<String> response = new AtomicReference<>();
        ModuleRegistry.getInstance().request("com.prinevia.zvpn.is_running", "{}", response::set);
        // Same rule as isEndUserControlAllowed: only a reply of exactly "true" counts as running,
        // so no reply reads as not running.
        return "true".equals(response.get());
    }

}
