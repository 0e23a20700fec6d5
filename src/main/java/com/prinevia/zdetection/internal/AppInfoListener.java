/*
 * A device event listener that keeps a malicious-app info builder and an untyped state object,
 * with its event handling done in native code; the constructor stores both values in final fields
 * before passing them on to native setup.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfoBuilder;
import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

import z9.Loader;

public class AppInfoListener implements DeviceEventListener {
    public final MaliciousAppInfoBuilder builder;
    public final Object state;

    static {
        Loader.l(1786382021);
    }

    private static native Object[] $z9$B899783ca(MaliciousAppInfoBuilder builder, Object state) ;
    private static native void $z9$E899783ca(Object thisObj, Object args) ;

    public AppInfoListener(MaliciousAppInfoBuilder builder, Object state) {
        this.builder = builder;
        this.state = state;
        // The fields are already set here, so the native pair can read them; the array returned by
        // the first call goes, together with this object, to the second call.
        Object[] args = $z9$B899783ca(builder, state);
        $z9$E899783ca(this, args);
    }

    @Override
    public native void onEvent(String event, String data, ZDeviceEventsCallback callback);
}
