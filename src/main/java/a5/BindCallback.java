package a5;

import com.prinevia.zdetection.service.ZVpnService;

/** Runs on the VPN service once a bind to it has connected. */
public interface BindCallback {
    void onBound(ZVpnService service);
}
