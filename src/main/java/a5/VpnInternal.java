package a5;

import android.app.NotificationManager;
import android.content.Context;

import com.prinevia.zdetection.service.ZVpnService;

import java.util.concurrent.ScheduledExecutorService;

/** Shared state of the SDK's VPN: the running service, its notification provider and the executor. */
public class VpnInternal {
    /** ZVpnService's foreground notification id. */
    private static final int NOTIFY_ID = 7337;

    public static final ScheduledExecutorService executor = DefendImpl.executor;
    public static volatile NotificationCallback notificationProvider;
    public static volatile ZVpnService service;
    static volatile VpnServiceConnection connection;

    public static NotificationCallback getNotificationCallback(Context context) {
        return notificationProvider;
    }

    /** Replaces the foreground notification of a service that shows one. */
    public static void updateNotification(ZVpnService service) {
        if (service != null && service.foregroundStarted) {
            Context context = service.getApplicationContext();
            context.getSystemService(NotificationManager.class).notify(NOTIFY_ID, service.createNotification(context));
        }
    }

    /** Lets the VPN service go: drops the keep-alive bind and stops it. */
    public static void shutdown() {
        VpnServiceConnection bound = connection;
        ZVpnService running = service;
        connection = null;
        service = null;
        if (bound != null) {
            try {
                bound.context.unbindService(bound);
            } catch (IllegalArgumentException e) {
                LogUtil.error("VPN service was not bound", e);
            }
        }
        if (running != null) {
            running.stopForeground(true);
            running.stopSelf();
        }
    }
}
