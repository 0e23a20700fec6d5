package com.prinevia.api.v5;

import android.app.Notification;
import android.content.Context;

/** Supplies the notification that the VPN service shows while it runs. */
public interface ZDefendVpnNotificationRequiredCallback {
    Notification onVpnNotificationRequired(Context context);
}
