package a5;

import com.prinevia.zdetection.service.ZVpnService;

/**
 * Watches a single-stack network for a few rounds after its session was built: when the network
 * gains or loses an address family, the owner builds a new session. Replacing the session (attempts
 * set to 0 and a notifyAll) or stopping the VPN ends the watch.
 */
public class VpnSession implements Runnable {
    private static final long ROUND_MS = 10_000;

    public final ZVpnService owner;
    private final NetworkState state;
    public int attempts = 3;

    public VpnSession(ZVpnService owner, NetworkState state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public synchronized void run() {
        try {
            while (attempts > 0) {
                wait(ROUND_MS);
                if (attempts == 0 || owner.session != this || !ZVpnService.isRunning()) {
                    return;
                }
                attempts--;
                if ((owner.getCurrentNetworks("", -1).flags & 3) != (state.flags & 3)) {
                    VpnInternal.executor.submit(owner::createSession);
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            LogUtil.error("VPN session watch failed", e);
        }
    }
}
