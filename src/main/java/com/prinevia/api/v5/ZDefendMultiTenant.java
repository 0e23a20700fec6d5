/*
 * Keeps device status registrations for extra tenants in one shared list, guarded by synchronizing
 * on that list. initialize creates the instance and subscribes to three topics. Status payloads
 * are routed by login_id to matching registrations. A login sends a tenant login for each queued
 * license key. A logout deregisters every registration and empties the list. A registration gets
 * its loginId later, from the reply to its login request; until then only a queued licenseKey, or
 * nothing, identifies it. Requests run through DefendImpl.post, and results reach callers through
 * the main looper.
 */
package com.prinevia.api.v5;

import a5.DefendImpl;
import a5.DeviceStatusImpl;
import a5.JsonWrapper;
import a5.ModuleRegistry;
import a5.ThreatSeverityParser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device status callbacks for additional tenants, each identified by its license key.
 *
 * <p>Registrations made while not logged in are kept and logged in for their tenant once the
 * SDK reports a login. On logout all registrations are deregistered and cleared.
 */
public class ZDefendMultiTenant
{
    private static final String TAG = "ZDefendMultiTenant";

    /**
     * Set only by initialize and null before it, so getInstance, addTenantDeviceStatusCallback and
     * deregister all expect initialize to have run first.
     */
    private static ZDefendMultiTenant instance;
    /**
     * Every read and write of this list in the class is done while synchronized on the list
     * itself, including iteration inside the listeners.
     */
    private final ArrayList<MultiTenantRegistration> deviceStatusCallbacks = new ArrayList<>();

    public static ZDefendMultiTenant getInstance()
    {
        return instance;
    }

    /**
     * loginId is filled in by the login reply. licenseKey holds a key queued while logged out and
     * is nulled once that login is sent. lastStatus is the previous status, which is fed into the
     * next one built for this registration.
     */
    public static class MultiTenantRegistration implements ZDeviceStatusRegistration
    {
        public ZDeviceStatusCallback   callback;
        public DeviceStatusImpl lastStatus;
        public String           loginId;
        public String           licenseKey;

        public MultiTenantRegistration(ZDeviceStatusCallback callback) { this.callback = callback; }

        @Nullable
        @Override
        public ZDeviceStatusCallback getCallback() { return callback; }

        @Override
        public void deregister()
        {
            // A registration with no loginId yet is removed from the list and its queued key
            // dropped, so it is neither logged in later nor given any status.
            if (loginId == null)
            {
                synchronized (getInstance().deviceStatusCallbacks)
                {
                    getInstance().deviceStatusCallbacks.remove(this);
                }
                licenseKey = null;
                callback = null;
                return;
            }

            // last stays true unless another registration still holds the same loginId. Only then
            // is the tenant-level deregister request sent, so other registrations for that tenant
            // keep getting status.
            boolean last = true;
            synchronized (getInstance().deviceStatusCallbacks)
            {
                getInstance().deviceStatusCallbacks.remove(this);
                for (MultiTenantRegistration reg : getInstance().deviceStatusCallbacks)
                {
                    if (loginId.equals(reg.loginId))
                    {
                        last = false;
                        break;
                    }
                }
            }

            if (last)
            {
                // the fields are cleared below, before the posted task runs
                final String id = loginId;
                // Sent on the DefendImpl thread with no reply handler, so the outcome of the
                // deregister is not observed.
                DefendImpl.post(() ->
                {
                    JSONObject object = new JSONObject();
                    try
                    {
                        object.put("login_id", id == null ? JSONObject.NULL : id);
                    } catch (JSONException ignored) {}
                    String request = object.toString();
                    ModuleRegistry.getInstance().request("com.prinevia.api.deregister.multi_tenant", request, null);
                });
            }
            loginId = null;
            lastStatus = null;
            licenseKey = null;
            callback = null;
        }
    }

    private void onDeviceStatus(String json)
    {
        JsonWrapper wrapper = JsonWrapper.parse(json);
        // A payload without login_id yields "". That also matches registrations whose login reply
        // lacked login_id, because that reply defaults to "" as well.
        String loginId = (String) JsonWrapper.get(wrapper.json, "login_id", "");
        synchronized (deviceStatusCallbacks)
        {
            for (MultiTenantRegistration reg : deviceStatusCallbacks)
            {
                try
                {
                    // Registrations whose login is still pending or queued have a null loginId, so
                    // equals is false and they get nothing.
                    if (loginId.equals(reg.loginId) && (reg.getCallback() != null))
                    {
                        // The status is stored on the registration before it is posted, so the
                        // next payload chains on it even if this task has not run yet.
                        DeviceStatusImpl status = reg.lastStatus = new DeviceStatusImpl(wrapper.json, reg.lastStatus);

                        // The callback is read when the task runs: a deregister in between clears
                        // it, and the status is then dropped.
                        Runnable application = () ->
                        {
                            ZDeviceStatusCallback callback = reg.getCallback();
                            if (callback != null)
                                callback.onDeviceStatus(status);
                        };
                        new Handler(Looper.getMainLooper()).post(application);
                    }
                } catch (Exception e)
                {
                    Log.e(TAG, "onDeviceStatus exception", e);
                }
            }
        }
    }

    /**
     * Requests the remaining Dangerous Development (DD) grace days and the Out Of Compliance (OOC)
     * severity for the tenant of the given license key.
     *
     * The reported OOC severity is the greater of the upgradable and non-upgradable OOC
     * severities. The result is delivered on the main looper.
     */
    public static void fetchGracePeriodDaysSeverity(
        String licenseKey,
        @NonNull ZDefendOSCompliance.ZDefendOSGracePeriodCallback callback)
    {
        DefendImpl.post(
            () ->
            {
                JSONObject object = new JSONObject();
                try
                {
                    object.put(
                        "license_key",
                        (licenseKey == null) ? JSONObject.NULL : licenseKey);
                } catch (JSONException ignored) {}
                // reply is read right after request returns, so only a reply handed over during
                // that call is seen. Otherwise reply.get() is null.
                AtomicReference<String> reply = new AtomicReference<>();
                String request = object.toString();
                ModuleRegistry.getInstance().request(
                    "com.prinevia.api.os_grace_period.multi_tenant",
                    request,
                    reply::set);

                JsonWrapper response = JsonWrapper.parse(reply.get());
                // A missing field gives -1.0 days. A missing severity gives "HIDDEN" before
                // parsing, so both severities always have a value to compare.
                double days =
                    (Double) JsonWrapper.get(response.json, "dd_grace_days_remaining", -1.0);
                ZDefendThreat.ZThreatSeverity ooc1 =
                    ThreatSeverityParser.parse(
                        (String) JsonWrapper.get(response.json, "ooc_upgradable_severity", "HIDDEN"));
                ZDefendThreat.ZThreatSeverity ooc2 =
                    ThreatSeverityParser.parse(
                        (String) JsonWrapper.get(response.json, "ooc_nonupgradable_severity", "HIDDEN"));

                // pick the greater of the two OOC severities.
                ZDefendThreat.ZThreatSeverity ooc = ooc1.compareTo(ooc2) > 0 ? ooc1 : ooc2;

                Runnable application = () ->
                    callback.onGracePeriodResult(days, ooc);
                // The computed days and severity are captured here and delivered to the callback
                // on the main thread.
                new Handler(Looper.getMainLooper()).post(application);
            });
    }

    public static void initialize(Context appContext)
    {
        // The listeners below read this static field each time they fire, not a captured copy.
        instance = new ZDefendMultiTenant();

        ModuleRegistry.getInstance().addListener(
            "com.prinevia.multi_tenant.device.status",
            (topic, payload, receiver) -> instance.onDeviceStatus(payload));

        ModuleRegistry.getInstance().addListener(
            "com.prinevia.loggedout",
            (topic, payload, receiver) ->
            {
                // Runs on whatever thread delivers the logout. Each deregister request is sent
                // directly, not posted, and a registration with no loginId still sends one with a
                // JSON null login_id.
                synchronized (instance.deviceStatusCallbacks)
                {
                    for (MultiTenantRegistration reg : instance.deviceStatusCallbacks)
                    {
                        JSONObject object = new JSONObject();
                        try
                        {
                            object.put("login_id", reg.loginId == null ? JSONObject.NULL : reg.loginId);
                        } catch (JSONException ignored) {}
                        ModuleRegistry.getInstance().request("com.prinevia.api.deregister.multi_tenant",
                                                             object.toString(), null);
                        reg.loginId = null;
                        reg.licenseKey = null;
                        reg.lastStatus = null;
                        // Clearing callback makes any status task already posted for this
                        // registration drop its status. A later deregister() by the caller then
                        // takes the no-loginId branch, and removing it from the emptied list has
                        // no effect.
                        reg.callback = null;
                    }
                    instance.deviceStatusCallbacks.clear();
                }
            });

        ModuleRegistry.getInstance().addListener(
            "com.prinevia.loggedin",
            (topic, payload, receiver) ->
            {
                // The work is posted, so registrations added between the login event and this task
                // running are also covered if their key is queued.
                DefendImpl.post(() ->
                {
                    synchronized (instance.deviceStatusCallbacks)
                    {
                        for (MultiTenantRegistration reg : instance.deviceStatusCallbacks)
                        {
                            // isEmpty skips both null and "". Already logged-in registrations have
                            // a null licenseKey, and a queued empty key is never logged in.
                            if (!TextUtils.isEmpty(reg.licenseKey))
                            {
                                JSONObject object = new JSONObject();
                                try
                                {
                                    object.put("license_key", reg.licenseKey == null ? JSONObject.NULL : reg.licenseKey);
                                } catch (JSONException ignored) {}
                                ModuleRegistry.getInstance().request("com.prinevia.api.multi_tenant.login",
                                                                     object.toString(), payload1 ->
                                                                     {
                                                                         JsonWrapper json = JsonWrapper.parse(payload1);
                                                                         // Written from the reply handler without taking the
                                                                         // list lock. Until this runs, the registration
                                                                         // receives no status.
                                                                         reg.loginId = (String) JsonWrapper.get(json.json, "login_id", "");
                                                                     });
                                // Cleared right after the request is sent, so a later login does
                                // not log the same tenant in a second time.
                                reg.licenseKey = null;
                            }
                        }
                    }
                });
            });
    }

    /**
     * Add callback to register for device status updates of a tenant.
     *
     * <p>If the method is called while the SDK is not logged in, then the tenant login is queued
     * for the next time the SDK logs in.
     *
     * @param licenseKey the license key of the tenant
     * @param callback   the callback to add
     * @return a registration that can be deregistered
     */
    @NonNull
    public static ZDeviceStatusRegistration addTenantDeviceStatusCallback(
        @NonNull String licenseKey,
        @NonNull ZDeviceStatusCallback callback) {
        MultiTenantRegistration registration = new MultiTenantRegistration(callback);
        synchronized (getInstance().deviceStatusCallbacks)
        {
            // Added before any login is attempted, so both the login listener and deregister can
            // find it.
            getInstance().deviceStatusCallbacks.add(registration);
        }

        // The status is checked once. If not logged in, the key is kept for the login listener; if
        // logged in, the login is posted and loginId arrives with the reply.
        if (DefendImpl.getLoginStatus() == ZLoginStatus.LOGGED_IN)
        {
            DefendImpl.post(() ->
            {
                JSONObject object = new JSONObject();
                try
                {
                    object.put("license_key", licenseKey == null ? JSONObject.NULL : licenseKey);
                } catch (JSONException ignored) {}
                ModuleRegistry.getInstance().request("com.prinevia.api.multi_tenant.login",
                                                     object.toString(), payload ->
                                                     {
                                                         JsonWrapper json = JsonWrapper.parse(payload);
                                                         registration.loginId = (String) JsonWrapper.get(json.json, "login_id", "");
                                                     });
            });
        }
        else
        {
            registration.licenseKey = licenseKey;
        }
        return registration;
    }

    public static void setTrackingIds(
        @NonNull String licenseKey, @Nullable String trackingId1, @Nullable String trackingId2)
    {
        if (trackingId1 == null)
            trackingId1 = "";

        if (trackingId2 == null)
            trackingId2 = "";

        // Nulls have already become "", so only lengths are checked here, on the caller's thread
        // before anything is posted. For example, 128 characters pass and 129 throw
        // IllegalArgumentException.
        if (trackingId1.length() > 128 || trackingId2.length() > 128)
            throw new IllegalArgumentException(
            "Tracking ID string length must be less than or equal to 128");

        final String id1 = trackingId1;
        final String id2 = trackingId2;

        DefendImpl.post(
            () ->
            {
                JsonWrapper json =
                    new JsonWrapper()
                        .put("license_key", licenseKey)
                        .put("tracking_id_1", id1)
                        .put("tracking_id_2", id2);
                // Sent on the DefendImpl thread with no reply handler. The license key goes in as
                // given.
                ModuleRegistry.getInstance().request(
                    "com.prinevia.api.multi_tenant.tracking_id.set", json.json.toString(), null);
            });
    }
}
