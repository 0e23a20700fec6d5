// Stand-in for the SDK's native packet engine (ZVpnApi, which drives it through JNI). It takes the
// VPN interface, marks the VPN running or stopped (ZVpnService.setRunning, bus events
// com.prinevia.zvpn.started/stopped) and accepts IPv4/IPv6 packets handed in by a send-packet VPN;
// it does no packet filtering or forwarding.
package com.prinevia.zdetection.service;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import a5.ModuleRegistry;

import java.io.IOException;

public class ZVpnApi {
    private static final StringBuilder log = new StringBuilder();

    public boolean useDetection;
    public boolean sendLocalPacketDisabled;

    private final VpnService service;
    private ParcelFileDescriptor vpnInterface;
    private volatile boolean running;

    public ZVpnApi(VpnService service) {
        this.service = service;
    }

    public void init() {
        log("init for " + service.getClass().getSimpleName() + " detection=" + useDetection + " localPacketDisabled=" + sendLocalPacketDisabled);
    }

    public synchronized void setVpnInterface(ParcelFileDescriptor fd) {
        vpnInterface = fd;
        log("interface set");
        if (!running) {
            running = true;
            ZVpnService.setRunning(true, this);
            ModuleRegistry.getInstance().publish("com.prinevia.zvpn.started", "{}");
        }
    }

    /** True when the packet was taken: the VPN runs and the bytes hold an IPv4 or IPv6 packet. */
    public boolean sendPacket(byte[] buffer, int offset, int length, boolean async) {
        if (!running || buffer == null || offset < 0 || length < 20 || offset + length > buffer.length) {
            return false;
        }
        int version = (buffer[offset] >> 4) & 0xf;
        return version == 4 || (version == 6 && length >= 40);
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            log("stopped");
            if (ZVpnService.runningVpnApi == this) {
                ZVpnService.setRunning(false, null);
            }
            ModuleRegistry.getInstance().publish("com.prinevia.zvpn.stopped", "{}");
        }
    }

    public synchronized void destroy() {
        stop();
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException ignored) {
            }
            vpnInterface = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public static void log(String message) {
        synchronized (log) {
            log.append(message).append('\n');
        }
    }

    /** The VPN log written since the last call. */
    public static String takeLog() {
        synchronized (log) {
            String text = log.toString();
            log.setLength(0);
            return text;
        }
    }
}
