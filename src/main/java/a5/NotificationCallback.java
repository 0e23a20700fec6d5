package a5;

import android.app.Notification;
import android.content.Context;

/** Supplies the foreground notification of the VPN service. */
public interface NotificationCallback {
    Notification build(Context context);
}
