/*
 * Stand-in for Firebase Cloud Messaging (FCM and Google Play services can't run here). getToken()
 * asks the cloud stand-in (stubs/cloudstub/CloudServer, whose address a started server publishes in
 * the system property "cloudstub.url") for a push token, then long-polls it for the messages sent
 * to that token and hands each one to the app's FirebaseMessagingService. Without a server the
 * token task fails, as FCM does without Play services.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    private String server;

    /**
     * Unlike Firebase, whose getInstance() throws IllegalStateException when the default
     * FirebaseApp is not initialized, this one never checks. FirebaseApp is first read in
     * appService() when a message arrives, and a failure there just ends polling.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                source.setResult(fetchToken());
            } catch (Exception e) {
                source.setException(e);
            }
        }, "fcm-token").start();
        return source.getTask();
    }

    private synchronized String fetchToken() throws IOException {
        String url = System.getProperty("cloudstub.url");
        if (url == null) {
            throw new IOException("FCM is not available");
        }
        if (token == null || !url.equals(server)) {
            token = post(url + "/fcm/token", new JSONObject()).optString("token");
            server = url;
            String polled = token;
            Thread poller = new Thread(() -> poll(url, polled), "fcm-poll");
            poller.setDaemon(true);
            poller.start();
        }
        return token;
    }

    /** Delivers the token's messages until the server drops it or goes away. */
    private void poll(String url, String polled) {
        FirebaseMessagingService service = null;
        try {
            while (true) {
                JSONObject request = new JSONObject().put("token", polled).put("waitMs", 5000);
                JSONArray messages = post(url + "/fcm/poll", request).getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    if (service == null) {
                        service = appService();
                    }
                    JSONObject m = messages.getJSONObject(i);
                    Map<String, String> data = new HashMap<>();
                    for (Iterator<String> keys = m.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        data.put(key, m.getString(key));
                    }
                    service.onMessageReceived(new RemoteMessage(data));
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                // Unlike FCM, whose token lasts across app runs, a token here lives only as long
                // as its poll loop. Once polling fails, the token is dropped, so the next
                // getToken() asks the server for a new one.
                if (polled.equals(token)) {
                    token = null;
                }
            }
        }
    }

    private static FirebaseMessagingService appService() throws Exception {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        Intent intent = new Intent(FirebaseMessagingService.ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no service for " + FirebaseMessagingService.ACTION);
        }
        // Unlike Firebase, where the system creates and runs the service, this code builds one
        // instance by reflection and calls onCreate() itself. It keeps that instance for the whole
        // polling loop and never calls onDestroy().
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(found.get(0).serviceInfo.name)
                .getDeclaredConstructor().newInstance();
        service.attach(context);
        service.onCreate();
        return service;
    }

    private static JSONObject post(String url, JSONObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setDoOutput(true);
            c.setReadTimeout(30_000);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return new JSONObject(out.toString(StandardCharsets.UTF_8));
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            c.disconnect();
        }
    }
}
