/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the base of the app's push
 * entry. The FCM stand-in (FirebaseMessaging) finds the app's subclass through its manifest
 * intent filter (action com.google.firebase.MESSAGING_EVENT) and hands it each message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    void attach(Context context) {
        attachBaseContext(context);
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
