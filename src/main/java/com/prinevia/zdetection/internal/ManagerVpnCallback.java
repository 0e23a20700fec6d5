/*
 * A ZVpnCallback that ties VPN start and stop events, both its own and external, to one
 * DetectionWorkerManager held in a final field.
 */
package com.prinevia.zdetection.internal;

import z9.Loader;

public class ManagerVpnCallback implements ZVpnCallback {
    public final DetectionWorkerManager manager;

    static {
        Loader.l(1669165249);
    }

    public ManagerVpnCallback(DetectionWorkerManager manager) {
        this.manager = manager;
    }

    @Override
    public native void onVpnStarted();

    @Override
    public native void onVpnStopped();

    @Override
    public native void onExternalVpnStarted();

    @Override
    public native void onExternalVpnStopped();
}
