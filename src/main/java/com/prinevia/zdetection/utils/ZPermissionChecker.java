/*
 * Works out which required permissions are granted, including pseudo-permissions for the local
 * VPN, battery exemption and all-files access. Missing ones are requested through
 * ZPermissionCheckActivity when the app is in the foreground, or through a notification otherwise.
 * Foreground results come back as a "permission.check.result" broadcast to resultReceiver; the
 * other paths call the ZPermissionResultIF right away. Two SharedPreferences hold state: "version"
 * for the saved app version and launch count, and the static "permission_log" with JSON maps of
 * request counts and denied-forever flags. Construct first so that log is initialized, then set
 * required permissions, then call checkPermissions.
 */
package com.prinevia.zdetection.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.DetectionConfiguration;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zdeviceevents.ZDeviceEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPermissionChecker {

    public static final int PERMISSIONS_REQUESTED_RESULT = 99;

    public static final int PHONE_STATE_DENIED_FOREVER = 500;

    public enum VersionStatus {
        INITIAL_VERSION,
        NEW_VERSION,
        SAME_VERSION
    }

    public Context context;
    public boolean alwaysShowJustification = false;
    /**
     * Set by each checkPermissions call and read later by resultReceiver, so only the most recent
     * caller gets a broadcast result.
     */
    public ZPermissionResultIF resultCallback;
    public SharedPreferences versionPrefs;

    /**
     * Static and shared by every instance; the first context passed to initPermissionLog decides
     * which preferences file is opened. getDeniedForever and setDeniedForever rely on a
     * constructor or getPermissionRequestCount having set it.
     */
    public static SharedPreferences permissionLogPrefs;
    public final ArrayList<String> requiredPermissions = new ArrayList<>();

    public ZPermissionChecker(Context context) {
        this.context = context;
        versionPrefs = context.getSharedPreferences("version", Context.MODE_PRIVATE);
        initPermissionLog(context);
    }

    public ZPermissionChecker(Context context, boolean loadFromManifest) {
        this.context = context;
        versionPrefs = context.getSharedPreferences("version", Context.MODE_PRIVATE);
        initPermissionLog(context);
        // Manifest loading replaces the required list, and returns an empty list under zero-touch
        // activation.
        if(loadFromManifest) setRequiredPermissions(getPermissionsFromManifest());
    }

    public static void initPermissionLog(Context context) {
        if(permissionLogPrefs==null) {
            permissionLogPrefs = context.getSharedPreferences("permission_log", Context.MODE_PRIVATE);
        }
    }

    /**
     * Reads the JSON object stored under "permissions"; a missing key or unparsable JSON gives 0.
     * Example: stored {"p":2} returns 2 for "p".
     */
    public static int getPermissionRequestCount(Context context, String permission) {
        initPermissionLog(context);
        String json = permissionLogPrefs.getString("permissions", "{}");
        try {
            JSONObject permissions = new JSONObject(json);
            if (permissions.has(permission)) {
                return permissions.getInt(permission);
            }
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * The read-modify-write runs on a new thread, locked on the class so concurrent increments do
     * not lose counts. Example: no entry becomes 1, an entry of 2 becomes 3. A read straight after
     * this call may still see the old count.
     */
    public static void incrementPermissionRequestCount(final Context context, final String permission) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ZPermissionChecker.class) {
                    initPermissionLog(context);
                    String json = permissionLogPrefs.getString("permissions", "{}");
                    try {
                        JSONObject permissions = new JSONObject(json);
                        int count = 0;
                        if (permissions.has(permission)) {
                            count = permissions.getInt(permission);
                        }
                        permissions.put(permission, ++count);
                        permissionLogPrefs.edit().putString("permissions", permissions.toString()).apply();
                    } catch (JSONException e) {
                    }
                }
            }
        })).start();
    }

    /**
     * Checks to see if the app needs to request permissions
     * @param result is the result call back called to deliver the results
     * @return true if the app was launched in the foreground and a permission requisition request is in progress, returns false otherwise
     */
    public boolean checkPermissions(final ZPermissionResultIF result) {
        final ArrayList<String> granted = new ArrayList<>();
        final ArrayList<String> denied = new ArrayList<>();
        final ArrayList<String> deniedForever = new ArrayList<>();

        // set up the list
        boolean requestInForeground = false;
        for(String perm : requiredPermissions) {
            // A granted permission clears any stored denied-forever flag so a later revocation is
            // asked again.
            if(getPermissionStatus(perm)== PackageManager.PERMISSION_GRANTED) {
                setDeniedForever(perm, false);
                granted.add(perm);
            } else {
                // Permissions flagged denied-forever are not requested again and do not set
                // requestInForeground.
                if(getDeniedForever(perm)) {
                    deniedForever.add(perm);
                } else {
                    setDeniedForever(perm, false);
                    denied.add(perm);
                    // requestInForeground becomes true when at least one requestable permission is
                    // missing while the app is in the foreground.
                    if (ZDetectionInternal.isApplicationInForeground()) {
                        requestInForeground = true;
                    }
                }
            }
        }

        // Stays true only on the foreground path, where the result arrives later through
        // resultReceiver.
        boolean requestPending = true;
        resultCallback = result;
        Intent justificationIntent = resultCallback.getJustificationIntent();
        // The denied list is copied so the justification screen gets the names requested now,
        // before deniedForever is merged in below.
        if(justificationIntent!=null) justificationIntent.putCharSequenceArrayListExtra("permissions", new ArrayList<>(denied));

        if(denied.size()>0) {
            // if the application is in the foreground, launch the check activity otherwise create a notification
            if (ZDetectionInternal.isApplicationInForeground()) {
                // Register for the results from the permission check activity
                if (context != null) {
                    IntentFilter pFilter = new IntentFilter();
                    pFilter.addAction("permission.check.result");
                    // Registered as not exported, so only broadcasts from inside the app reach it;
                    // the receiver unregisters itself after the first result.
                    ContextCompat.registerReceiver(context, resultReceiver, pFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
                // show the activity to requestCheck the permissions
                ZPermissionCheckActivity
                        .launch(
                                context,
                                denied,
                                justificationIntent,
                                alwaysShowJustification);
            } else {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // ask the configuration to create the notification
                    DetectionConfiguration configuration = ZDetectionInternal.getConfiguration();
                    Notification n = configuration.createPermissionNotification(context,
                            ZPermissionCheckActivity.getLaunchIntent(context, denied, justificationIntent, alwaysShowJustification),
                            denied);
                    if (n != null) {
                        // A fixed notification id, so a later permission notification replaces the
                        // earlier one instead of stacking.
                        nm.notify(33, n);
                    }
                }
                // No activity is launched in the background, so the current status is reported
                // right away.
                requestPending = false;
            }

        } else {
            requestPending = false;
        }

        if (!requestPending) {
            // no request in progress, report the current status to the caller
            denied.addAll(deniedForever);
            resultCallback.onPermissionResult(granted, denied, deniedForever);
        }
        // Returns whether a foreground request was started, not whether a result is still pending.
        return requestInForeground;
    }

    /**
     * Adds the given permissions to the required list, skipping duplicates and keeping earlier
     * entries. Under zero-touch activation, only the given list is reported as granted, nothing is
     * checked, and the method returns false.
     */
    public boolean checkPermissions(final ZPermissionResultIF result, List<String> permissions) {
        for(String permission : permissions) {
            if(!requiredPermissions.contains(permission)) {
                requiredPermissions.add(permission);
            }
        }
        if(isZeroTouchActivated(context)) {
            ArrayList<String> empty = new ArrayList<String>();
            result.onPermissionResult(permissions, empty, empty);
            return false;
        }
        return checkPermissions(result);
    }

    public boolean getAlwaysShowJustification() {
        return alwaysShowJustification;
    }

    /**
     * getBoolean throws on a missing key, and the catch turns that into false.
     */
    public boolean getDeniedForever(String permission) {
        String json = permissionLogPrefs.getString("denied_forever", "{}");
        try {
            JSONObject permissions = new JSONObject(json);
            return permissions.getBoolean(permission);
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * VpnService.prepare returns null once VPN consent has been given. The battery
     * pseudo-permission goes through isWhitelisted, which may try to add the app to the exemption
     * list. All-files access is denied below API 30. Any other name falls through to
     * checkSelfPermission.
     */
    public int getPermissionStatus(String permission) {
        if(TextUtils.equals("prinevia.mock.permission.localvpn", permission)) {
            return VpnService.prepare(context)==null
                    ? PackageManager.PERMISSION_GRANTED
                    : PackageManager.PERMISSION_DENIED;
        }

        if(TextUtils.equals(ZBatteryManager.BATTERY_WHITELIST_PERMISSION, permission)) {
            ZBatteryManager batteryManager = new ZBatteryManager(context);
            return batteryManager.isWhitelisted()
                    ? PackageManager.PERMISSION_GRANTED
                    : PackageManager.PERMISSION_DENIED;
        }

        if (TextUtils.equals(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE, permission)) {
            boolean isAllowed = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                isAllowed = Environment.isExternalStorageManager();
            }
            return isAllowed
                    ? PackageManager.PERMISSION_GRANTED
                    : PackageManager.PERMISSION_DENIED;
        }

        return ContextCompat.checkSelfPermission(context, permission);
    }

    public ArrayList<String> getPermissionsFromManifest() {
        final ArrayList<String> permissionsFromManifest = new ArrayList<>();

        if(isZeroTouchActivated(context)) {
            return permissionsFromManifest;
        }

        // add permissions found in the manifest
        try {
            // If the package requests no permissions, requestedPermissions is null; the resulting
            // exception is caught and the list stays empty up to this point.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            permissionsFromManifest.addAll(Arrays.asList(info.requestedPermissions));
        } catch (Exception ex) {
        }

        // add permissions for knox
        if(KnoxManager.isKnoxDevice()) {
            permissionsFromManifest.add(KnoxManager.DEVICEADMIN_ANDROID_PERMISSION);
            permissionsFromManifest.add(KnoxManager.KNOX_ANDROID_PERMISSION);
        }

        // add background permission that does not exist yet
        permissionsFromManifest.add(ZBatteryManager.BATTERY_WHITELIST_PERMISSION);
        return permissionsFromManifest;
    }

    /**
     * Compares the saved version code with the installed one and stores the new value whenever
     * they differ. Example: nothing saved returns INITIAL_VERSION; saved 5 and installed 6 returns
     * NEW_VERSION and saves 6; the next call returns SAME_VERSION. A failed package lookup also
     * yields SAME_VERSION.
     */
    public VersionStatus getStatus() {
        VersionStatus status = VersionStatus.SAME_VERSION;
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int savedVersion = versionPrefs.getInt("saved_app_version", -1);
            int currentVersion = pkg.versionCode;
            status = savedVersion==-1
                    ? VersionStatus.INITIAL_VERSION
                    : savedVersion==currentVersion
                    ? VersionStatus.SAME_VERSION
                    : VersionStatus.NEW_VERSION;

            if(currentVersion!=savedVersion) {
                versionPrefs.edit().putInt("saved_app_version", currentVersion).apply();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return status;
    }

    /**
     * Read-increment-write on the "version" preferences; apply() stores asynchronously.
     */
    public void incrementLaunchCount() {
        int count = versionPrefs.getInt("app_launch_count", 0);
        versionPrefs.edit().putInt("app_launch_count", ++count).apply();
    }

    public void setAlwaysShowJustification(boolean alwaysShowJustification) {
        this.alwaysShowJustification = alwaysShowJustification;
    }

    /**
     * True stores the flag, false removes the key; the whole JSON map is rewritten either way.
     */
    public void setDeniedForever(String permission, boolean deniedForever) {
        String json = permissionLogPrefs.getString("denied_forever", "{}");
        try {
            JSONObject permissions = new JSONObject(json);
            if(deniedForever) {
                permissions.put(permission, deniedForever);
            } else {
                if(permissions.has(permission)) {
                    permissions.remove(permission);
                }
            }
            permissionLogPrefs.edit().putString("denied_forever", permissions.toString()).apply();
        } catch (JSONException ex) {
        }
    }

    public void setRequiredPermissions(List<String> permissions) {
        requiredPermissions.clear();
        requiredPermissions.addAll(permissions);
    }

    /**
     * Handles the activity's result broadcast: null extras become empty lists, and each grant of a
     * location permission submits a device event. The receiver then unregisters itself and passes
     * the lists to the latest callback. Unlike the immediate path, denied and deniedForever are
     * not merged here.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Check for the intent we want
            if (intent.getAction()!= null && intent.getAction().equals("permission.check.result")) {

                ArrayList<String> granted = intent.getStringArrayListExtra("granted_key");
                ArrayList<String> denied = intent.getStringArrayListExtra("denied_key");
                ArrayList<String> deniedForever = intent.getStringArrayListExtra("denied_dont_ask_key");
                if (granted == null) granted = new ArrayList<>();
                if (denied == null) denied = new ArrayList<>();
                if (deniedForever == null) deniedForever = new ArrayList<>();
                for(String p : granted) {
                    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Permission granted: " + p);
                    if(TextUtils.equals(p, "android.permission.ACCESS_COARSE_LOCATION") || TextUtils.equals(p, "android.permission.ACCESS_FINE_LOCATION")) {
                        ZDeviceEvents.getInstance().submit("com.prinevia.zdetection.location_permission_granted");
                    }
                }
                for(String p : denied) {
                    ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Permission denied: " + p);
                }
                for(String p : deniedForever) {
                    ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Permission denied forever: " + p);
                }

                // we always want to unregister no matter what
                if(ZPermissionChecker.this.context!=null) {
                    try {
                        // The exception is ignored because the receiver may not be registered when
                        // the context was null at registration.
                        ZPermissionChecker.this.context.unregisterReceiver(resultReceiver);
                    } catch(Exception ignore) {
                    }
                }
                // let the caller know the result and pass the denied list, so they can decide what to do
                if(resultCallback!=null) {
                    resultCallback.onPermissionResult(granted, denied, deniedForever);
                }
            }
        }
    };

    /**
     * Reads the "zero_touch_activation" flag from the app's managed restrictions; a null context,
     * no RestrictionsManager or a missing key all give false.
     */
    public static boolean isZeroTouchActivated(Context context) {
        if(context==null) {
            return false;
        }

        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        if (restrictionsManager != null) {
            Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
            if(appRestrictions.containsKey("zero_touch_activation")) {
                return appRestrictions.getBoolean("zero_touch_activation");
            }
        }
        return false;
    }
}
