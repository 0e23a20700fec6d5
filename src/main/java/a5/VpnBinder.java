package a5;

import android.os.Binder;

import com.prinevia.zdetection.service.ZVpnService;

/** Binder of ZVpnService: hands the service object to the SDK's own connections. */
public class VpnBinder extends Binder {
    public final ZVpnService service;

    public VpnBinder(ZVpnService service) {
        this.service = service;
    }
}
