/*
 * One-shot service connection: when the bind connects with a VpnBinder, the callback receives the
 * VPN service, and the connection then unbinds itself either way.
 */
package a5;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/** One-shot bind: calls the callback with the service, then unbinds. */
public class BindConnection implements ServiceConnection {
    private final Context context;
    private final BindCallback callback;

    public BindConnection(Context context, BindCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        try {
            if (binder instanceof VpnBinder) {
                callback.onBound(((VpnBinder) binder).service);
            }
        } finally {
            // Sits in finally so the bind is released even when the binder is foreign or the
            // callback throws.
            context.unbindService(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
