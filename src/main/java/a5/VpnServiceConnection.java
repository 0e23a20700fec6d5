/*
 * Long-lived connection to the VPN service. Constructing it registers it as VpnInternal.connection
 * so shutdown can unbind it later, and its callbacks set or clear VpnInternal.service as the bind
 * connects or drops.
 */
package a5;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Keeps the VPN service bound while it runs and makes it known as VpnInternal.service. */
public class VpnServiceConnection implements ServiceConnection {
    final Context context;

    public VpnServiceConnection(Context context) {
        this.context = context;
        VpnInternal.connection = this;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Other binders are ignored, which leaves the service unset.
        if (binder instanceof VpnBinder) {
            VpnInternal.service = ((VpnBinder) binder).service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        VpnInternal.service = null;
    }
}
