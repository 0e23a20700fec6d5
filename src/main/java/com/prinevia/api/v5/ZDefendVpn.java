package com.prinevia.api.v5;

import a5.DefendImpl;
import a5.ModuleRegistry;
import a5.SettingsStore;
import a5.VpnInternal;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Api for controlling ZDefend's VPN functionality.  See also ZSendPacketVpn.
 */
public class ZDefendVpn {

    private static final String TAG = "ZDefendVpn";

    /**
     * AuthorizationCallback callback handler, see hasVpnAuthorization(Context, AuthorizationCallback)
     */
    public interface AuthorizationCallback {
        void isAuthorized(boolean state);
    }

    /**
     * getInstance sets this flag and closeInstance clears it, so a reference held after close
     * throws on every checked method.
     */
    private final AtomicBoolean isOpen = new AtomicBoolean(false);
    private ZDefendVpnNotificationRequiredCallback notificationCallback;
    /**
     * Last status sent to registrations. It is read and written only under the
     * statusChangeRegistrations lock.
     */
    private static ZDefendVpnStatus lastStatus;

    public static boolean isSinkholeEnabled() {
        // Any of these three settings reports the sinkhole as on, but enableSinkhole writes only
        // the second one.
        return (Boolean) SettingsStore.get("com.prinevia.action.sinkhole", false)
            || (Boolean) SettingsStore.get("com.prinevia.zdefend.action.sinkhole", false)
            || (Boolean) SettingsStore.get("com.prinevia.action.remote_vpn", false);
    }

    public static boolean isSecureTunnelEnabled() {
        return (Boolean) SettingsStore.get("com.prinevia.action.secure_tunnel", false);
    }

    public static boolean isEndUserControlAllowed() {
        // The reply is read as soon as request returns. No reply, or anything but the exact string
        // "true", counts as not allowed.
        final AtomicReference<String> response = new AtomicReference<>();
        ModuleRegistry.getInstance().request("com.prinevia.securewebapi.allow_end_user_control", "{}", response::set);
        return "true".equals(response.get());
    }

    public static boolean isVpnRunning() {
        final AtomicReference<String> response = new AtomicReference<>();
        ModuleRegistry.getInstance().request("com.prinevia.zvpn.is_running", "{}", response::set);
        return "true".equals(response.get());
    }

    /**
     * Every access synchronizes on this list's own monitor.
     */
    private static final ArrayList<ZDefendVpnStatusChangeRegistration> statusChangeRegistrations = new ArrayList<>();

    public static void removeStatusChangeRegistration(ZDefendVpnStatusChangeRegistration reg) {
        synchronized(statusChangeRegistrations) {
            statusChangeRegistrations.remove(reg);
        }
    }

    private void checkOpen() {
        if (!isOpen.get()) {
            throw new IllegalStateException("ZDefendVpn instance is closed.");
        }
    }

    /**
     * Attempts to start the VPN, provided that end-user control is allowed and a <br/>
     * notification callback has been set (see addVpnNotificationRequiredCallback).
     */
    public void startVpn() {
        checkOpen();
        // Checks run in order: closed instance, then policy, then missing notification callback.
        // Each throws before anything is published.
        if (!isEndUserControlAllowed()) {
            throw new IllegalStateException("ZDefendVpn.start() not allowed when user control is disabled in the profile");
        }
        if (notificationCallback == null) {
            throw new IllegalStateException("ZDefendVpn.start() called without addVpnNotificationRequiredCallback");
        }
        ModuleRegistry.getInstance().publish("com.prinevia.securewebapi.user_enabled.update", "true");
    }

    /**
     * Attempts to stop the VPN if allowed by the ZDefend profile.
     */
    public void stopVpn() {
        checkOpen();
        if (!isEndUserControlAllowed()) {
            throw new IllegalStateException("ZDefendVpn.stop() not allowed when user control is disabled in the profile");
        }
        ModuleRegistry.getInstance().publish("com.prinevia.securewebapi.user_enabled.update", "false");
    }

    /**
     * Sets the callback that supplies the notification required by the VPN service.
     * <p>
     * @param cb Callback executed when the VPN service requires a user notification.
     */
    public synchronized void addVpnNotificationRequiredCallback(@NonNull ZDefendVpnNotificationRequiredCallback cb) {
        checkOpen();
        notificationCallback = cb;
        // The lambda reads the field when it is invoked, so it uses whichever callback was set
        // last.
        VpnInternal.notificationProvider = context -> notificationCallback.onVpnNotificationRequired(context);
        // Pushes the new provider to the service right away rather than waiting for the next
        // notification.
        VpnInternal.updateNotification(VpnInternal.service);
    }

    /**
     * Gets an Intent for showing the system's VPN permission dialog, if permission
     * has not already been granted.  This is an alternative to the method
     * hasVpnAuthorization().
     * <p>
     * Client can override the method onActivityResult of the Activity passed in
     * and check for the RESULT_OK result code.
     * <p>
     * @param context The Activity Context that will receive the success or fail
     *                result code.
     */
    @Nullable
    public Intent getVpnAuthorizationIntent(Context context) {
        // prepare returns null when permission is already granted, which is why this can be null.
        return VpnService.prepare(context);
    }

    /**
     * Check for VPN authorization from the OS.
     * <p>
     * @param context The execution context of the client app.
     * @param cb The callback to get the result on the main thread. Receives true if
     *              VPN permission has already been granted.
     */
    public void hasVpnAuthorization(@NonNull Context context, AuthorizationCallback cb) {
        Runnable r = () -> {
            try {
                // A null from prepare means the app is already authorized.
                cb.isAuthorized(VpnService.prepare(context) == null);
            }
            catch (Exception e) {
                Log.e(TAG, "hasVpnAuthorization callback exception", e);
            }
        };
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Adds a listener to track change between in-app VPN state (start/stop), System wide
     * VPN state (Active VPN) and vpn Settings state changes (network sinkhole, secure tunnel).
     * @param cb See ZDefendVpnStatusChangeCallback
     * <p>
     * @return Registration instance
     */
    @NonNull
    @SuppressWarnings("UnusedReturnValue")
    public static ZDefendVpnStatusChangeRegistration addVpnStatusChangeCallback(@NonNull ZDefendVpnStatusChangeCallback cb) {
        final ZDefendVpnStatusChangeRegistration reg = new ZDefendVpnStatusChangeRegistration(cb);
        synchronized(statusChangeRegistrations) {
            statusChangeRegistrations.add(reg);
        }
        // The new callback always gets the current status, even when it matches lastStatus and the
        // other registrations are not told.
        sendVpnStatusChange(cb);
        return reg;
    }

    /**
     * Computes the status on a worker and posts it to every registration when it has changed. A
     * non-null initialCallback also gets an unchanged status; null means a registry event fired.
     */
    private static void sendVpnStatusChange(@Nullable final ZDefendVpnStatusChangeCallback initialCallback) {

        synchronized(statusChangeRegistrations) {
            // Skips building a status at all when nobody would be told.
            if (initialCallback == null && statusChangeRegistrations.isEmpty()) {
                return;
            }
        }

        DefendImpl.execute(() -> {
            // Built outside the lock because the constructor makes several registry requests.
            final ZDefendVpnStatus newStatus = new ZDefendVpnStatus();

            synchronized(statusChangeRegistrations) {

                // lastStatus starts null and equals(null) is false, so the first status is always
                // sent to everyone.
                if (newStatus.equals(lastStatus)) {
                    if (initialCallback != null) {
                        Runnable r = () -> {
                            try {
                                initialCallback.onVpnStatusChange(newStatus);
                            }
                            catch (Exception e) {
                                Log.e(TAG, "sendVpnStatusChange callback exception", e);
                            }
                        };
                        new Handler(Looper.getMainLooper()).post(r);
                    }
                    return;
                }
                lastStatus = newStatus;

                for (ZDefendVpnStatusChangeRegistration reg : statusChangeRegistrations) {
                    final ZDefendVpnStatusChangeCallback cb = reg.getCallback();
                    // deregister nulls the callback before removing the entry, so an entry can
                    // still be seen here with no callback.
                    if (cb != null) {
                        Runnable r = () -> {
                            try {
                                cb.onVpnStatusChange(newStatus);
                            }
                            catch (Exception e) {
                                Log.e(TAG, "sendVpnStatusChange callback exception", e);
                            }
                        };
                        new Handler(Looper.getMainLooper()).post(r);
                    }
                }
            }
        });
    }

    /**
     * Enables or disables the network sinkhole feature and reloads the configuration.
     * @param isEnabled Whether the sinkhole should be enabled.
     */
    public static void enableSinkhole(final boolean isEnabled) {
        DefendImpl.execute(() -> {
            SettingsStore.setBoolean("com.prinevia.zdefend.action.sinkhole", isEnabled);
            // A null callback means no reply is awaited.
            ModuleRegistry.getInstance().request("com.prinevia.zdefend.reload_config", "{}", null);
        });
    }

    /**
     * Set the html page to display in case of http traffic re-direction
     * to the prinevia blocked page.
     * @param htmlPage The actual html to use; null is stored as an empty string.
     */
    public static void setBlockedHtmlPage(@Nullable String htmlPage) {
        final String finalPage = htmlPage == null ? "" : htmlPage;
        DefendImpl.execute(() -> SettingsStore.setField("com.prinevia.zdefend.blocked_html_page", "blocked_html", finalPage));
    }

    /**
     * Gets the current instance of the ZDefendVpn.
     * <p>
     * Note that if you are working with ZSendPacketVpn the getInstance() call
     * on this class will throw an IllegalStateException.
     *
     * @return the instance
     */
    @NonNull
    public static ZDefendVpn getInstance() {
        // Only one of ZDefendVpn and ZSendPacketVpn may be in use. This check holds the
        // ZSendPacketVpn lock, separately from creation below.
        synchronized(ZSendPacketVpn.class) {
            if (ZSendPacketVpn.instance != null) {
                throw new IllegalStateException("ZDefendVpn instance not allowed when using ZSendPacketVpn");
            }
        }

        synchronized (ZDefendVpn.class) {
            if (instance == null) {
                instance = new ZDefendVpn();
            }

            // Every call marks the singleton open, whether it was just created or not.
            instance.isOpen.set(true);
            return instance;
        }
    }

    /** @hide */
    public static ZDefendVpn instance;

    /** @hide */
    public void closeInstance() {
        synchronized (ZDefendVpn.class) {

            // The global provider is cleared only if this instance set one.
            if (notificationCallback != null) {
                VpnInternal.notificationProvider = null;
                notificationCallback = null;
            }

            isOpen.set(false);
            // The next getInstance creates a new object; this one stays closed, and a newer open
            // one stays.
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** @hide */
    public boolean isInstanceOpen() {
        return isOpen.get();
    }

    private static boolean _initialized = false;

    /**
     * Registers the listeners that report VPN status changes; runs only once.
     */
    public static void initialize(Context context) {

        // Later calls return at once, so the listeners are added only once per process.
        if (_initialized) {
            return;
        }
        _initialized = true;

        // Each event recomputes the status; registrations hear only about real changes.
        ModuleRegistry.getInstance().addListener("com.prinevia.zvpn.started", (topic, payload, reply) -> sendVpnStatusChange(null));
        ModuleRegistry.getInstance().addListener("com.prinevia.zvpn.stopped", (topic, payload, reply) -> sendVpnStatusChange(null));
        ModuleRegistry.getInstance().addListener("com.prinevia.phishing_policy.updated", (topic, payload, reply) -> sendVpnStatusChange(null));
        ModuleRegistry.getInstance().addListener("com.prinevia.action.sinkhole.enable", (topic, payload, reply) -> sendVpnStatusChange(null));
        ModuleRegistry.getInstance().addListener("com.prinevia.action.sinkhole.disable", (topic, payload, reply) -> sendVpnStatusChange(null));
        ModuleRegistry.getInstance().addListener("com.prinevia.action.remote_vpn.enable", (topic, payload, reply) -> sendVpnStatusChange(null));
        ModuleRegistry.getInstance().addListener("com.prinevia.action.remote_vpn.disable", (topic, payload, reply) -> sendVpnStatusChange(null));
        ModuleRegistry.getInstance().addListener("com.prinevia.action.secure_tunnel.enable", (topic, payload, reply) -> sendVpnStatusChange(null));
        ModuleRegistry.getInstance().addListener("com.prinevia.action.secure_tunnel.disable", (topic, payload, reply) -> sendVpnStatusChange(null));
        ModuleRegistry.getInstance().addListener("com.prinevia.zdefend.reload_config", (topic, payload, reply) -> sendVpnStatusChange(null));
    }

    /** @hide */
    private ZDefendVpn() {
        super();
    }

    /**
     * Enable M-TD mitigation for Web Threats.
     */
    public static void mitigateWebThreats() {
        DefendImpl.mitigateWebThreats();
    }

}
