package com.prinevia.api.v5;

import a5.DefendImpl;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.prinevia.zdetection.service.ZVpnApi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Singleton class that represents the Prinevia VPN for send packet support.
 * <p>
 * This class needs to be initialized once and exist only while the VPN is in use.
 * Use ZSendPacketVpn.getInstance(vpnService) to initialize/retrieve the singleton instance.
 * VpnService is only needed during initialization. After that you can pass null to getInstance().
 * Use isInstanceOpen() method to check if there is an instance open.
 * Use closeInstance() to close the instance and free the VpnService resources. If the VPN is running it will be stopped.
 * </p>
 */
public class ZSendPacketVpn {

    /**
     * Singleton instance.
     */
    public static ZSendPacketVpn instance = null;

    /**
     * VpnService instance.
     */
    private VpnService vpnService;

    /**
     * zVpnApi used to start/stop the VPN.
     */
    private ZVpnApi zVpnApi;

    /** FileDescriptor of VpnService for this app */
    private ParcelFileDescriptor fd;

    /**
     * Flag to make sure the instance can still be used
     */
    private boolean isOpen;

    /**
     * Private constructor for ZSendPatckVpn.
     * Use getInstance(VpnService) to instantiate and get the class.
     */
    private ZSendPacketVpn() {
    }

    /**
     * Get the instance of ZSendPacketVpn class.
     *
     * @return ZSendPacketVpn instance
     * @throws IllegalStateException if the VpnService passed is null or if an instance was not initialized with a vpnService before
     */
    @NonNull
    public static ZSendPacketVpn getInstance(VpnService vpnService) {
        // Check that defendVpn instance is not running first
        synchronized (ZDefendVpn.class) {
            // This check takes ZDefendVpn's lock before this class's lock and releases it first,
            // so the two locks are never held together here. An existing ZDefendVpn instance
            // always blocks a send-packet instance.
            if (ZDefendVpn.instance != null) {
                throw new IllegalStateException("ZSendPacketVpn instance not allowed when using ZDefendVpn");
            }
        }

        synchronized (ZSendPacketVpn.class) {
            if (instance == null) {
                // These checks run only when a new instance is created. An existing instance is
                // returned even if ZDefendVpn started running later.
                if (ZDefendVpn.isVpnRunning()) {
                    throw new IllegalStateException("ZSendPacketVpn instance not allowed while ZDefendVpn is running");
                }

                if (vpnService == null) {
                    throw new IllegalStateException("ZSendPacketVpn new instance requested with null VpnService");
                }

                instance = new ZSendPacketVpn();
                instance.vpnService = vpnService;
                instance.isOpen = true;

                // set defaults and initialise ZVpnApi
                instance.zVpnApi = new ZVpnApi(instance.vpnService);
                // Both flags are set before init() is called, so init() sees this configuration.
                instance.zVpnApi.useDetection = true;
                instance.zVpnApi.sendLocalPacketDisabled = true;
                instance.zVpnApi.init();
            } else if(vpnService != null) {
                if (instance.vpnService != vpnService) {
                    throw new IllegalStateException("ZSendPacketVpn.getInstance() already initialized with another VpnService");
                }
            }

            return instance;
        }
    }

    /**
     * Close the instance of this class.
     * <p>
     * Aditional methods will throw an IllegalStateException if an instance is not open.
     * If the VPN is running it will be stopped.
     */
    public void closeInstance() {
        synchronized (ZSendPacketVpn.class) {
            // stopVpn() calls checkOpen(), so it must run before isOpen is cleared. It runs only
            // when an interface was set.
            if (fd != null) {
                stopVpn();
            }
            // From here on, every method that calls checkOpen() throws on this object, even
            // through references held earlier. The next getInstance() builds a new instance; a
            // newer open instance stays.
            isOpen = false;
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Return if there is currently an open instance of this class.
     *
     * @return is there an open instance?
     */
    public boolean isInstanceOpen() {
        // This reports the state of this object, not whether the static instance exists. A closed
        // object keeps returning false.
        return isOpen;
    }

    /**
     * Check if the instance is open and throw an IllegalStateException if it is not.
     */
    private void checkOpen() {
        if (!isOpen) {
            throw new IllegalStateException("ZDefendVpn instance is closed.");
        }
    }

    /**
     * Add a callback to receive vpn status change events
     * @param callback instance of ZDefendVpnStatusChangeCallback to use as the receiver
     * @return ZDefendVpnStatusChangeRegistration instance
     */
    @NonNull
    public static ZDefendVpnStatusChangeRegistration addVpnStatusChangeCallback(@NonNull ZDefendVpnStatusChangeCallback callback) {
        // Status callbacks are shared with ZDefendVpn, so this works without an open instance.
        return ZDefendVpn.addVpnStatusChangeCallback(callback);
    }

    /**
     * Sets the html string to be displayed when there is a blocked url
     * @param html string
     */
    public static void setBlockedHtmlPage(@Nullable String html) {
        // call ZDefendVpn api
        ZDefendVpn.setBlockedHtmlPage(html);
    }

    /**
     * Set whether sinkholing is enabled or not
     * @param enable true-enabled, false-disabled
     */
    public static void enableSinkhole(boolean enable) {
        // call ZDefendVpn api
        ZDefendVpn.enableSinkhole(enable);
    }

    /**
     * Call Mitigate API as soon as we need to show Mitigator/Blocked pages when threat is detected.
     */
    public static void mitigateWebThreats() {
        DefendImpl.mitigateWebThreats();
    }

    /**
     * Send the data passed by parameter
     *
     * @param buffer byte[] with data to send
     * @param offset offset in the byte[] where the data starts
     * @param length of the data to send in bytes
     * @return true if data is sent successfully false otherwise
     * @throws IllegalStateException if the instance is closed or the vpn interface is not set
     */
    public boolean sendPacket(byte[] buffer, int offset, int length) {
        checkOpen();

        // fd is set only by setVpnInterface() and cleared by stopVpn(). Sending after stopVpn()
        // throws until a new interface is set.
        if (fd == null) {
            throw new IllegalStateException("ZSendPacketVpn sendPacket called before setVpnInterface");
        }

        // false selects the synchronous send; sendPacketAsync passes true.
        return zVpnApi.sendPacket(buffer, offset, length, false);
    }

    /**
     * Send the data passed by parameter
     *
     * @param buffer byte[] with data to send
     * @param offset offset in the byte[] where the data starts
     * @param length of the data to send in bytes
     * @return true if data is sent successfully false otherwise
     * @throws IllegalStateException if the instance is closed or the vpn interface is not set
     */
    public boolean sendPacketAsync(byte[] buffer, int offset, int length) {
        checkOpen();

        if (fd == null) {
            throw new IllegalStateException("ZSendPacketVpn sendPacket called before setVpnInterface");
        }

        return zVpnApi.sendPacket(buffer, offset, length, true);
    }


    /**
     * Set the vpn interface to be passed to the core ZVpn.
     * Needs to be called before other methods to avoid IllegalStateExceptions.
     *
     * @param fd FileDescriptor of vpn interface
     */
    public void setVpnInterface(@NonNull ParcelFileDescriptor fd) {
        checkOpen();

        // A non-null fd is what sendPacket and stopVpn treat as "interface set". A second call
        // replaces the stored descriptor without stopping the VPN.
        this.fd = fd;
        zVpnApi.setVpnInterface(this.fd);
    }

    /**
     * Stop VPN.
     *
     * @throws IllegalStateException if the instance is closed
     */
    public void stopVpn() {
        checkOpen();

        // stop() comes before destroy(). Once fd is null, a repeated call does nothing.
        if (fd != null) {
            zVpnApi.stop();
            zVpnApi.destroy();
            fd = null;
        }
    }

}
