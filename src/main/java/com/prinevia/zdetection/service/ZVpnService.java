/*
 * Runs the device's local VPN as an Android VpnService. On creation it initializes its ZVpnApi,
 * subscribes to registry channels for network changes and DNS timeouts, and builds the tunnel on
 * the shared executor. createSession reads the current networks into a NetworkState flag set,
 * picks addresses, routes and DNS servers from it, establishes the interface and hands the
 * descriptor to vpnApi. Static state (running, runningVpnApi, starting, serviceReference,
 * subscriptions) is shared with the static helpers start, restartVpn and canBeStopped, which reach
 * a live instance through bindVpnService. Each instance builds its foreground notification on its
 * first start command.
 */
package com.prinevia.zdetection.service;

import a5.AppLog;
import a5.BindCallback;
import a5.BindConnection;
import a5.Handle;
import a5.JsonWrapper;
import a5.LogUtil;
import a5.ModuleRegistry;
import a5.NativeBridge;
import a5.NetworkState;
import a5.NotificationCallback;
import a5.VpnBinder;
import a5.VpnInternal;
import a5.VpnServiceConnection;
import a5.VpnSession;
import a5.ZAuxiliary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.prinevia.zdetection.R;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Android service runs the local vpn to provide web content filtering and protection.
 * There should be only one of these running on the device's vpn interface at a time.
 * Manages the {@link ZVpnApi} and VPN services.
 */

public class ZVpnService extends VpnService {

    /**
     * The same id is passed to startForeground and to the delayed notify in createNotification, so
     * the later notification replaces the foreground one instead of adding a second.
     */
    private static final int NOTIFY_ID = 7337;

    /** Internal setIsRunning() and isRunning() use */
    public static volatile boolean running;

    /** ZVpnApi instance representing the VPN if running (or null) */
    public static ZVpnApi runningVpnApi;

    /** Binder returned by onBind() */
    public final VpnBinder binder = new VpnBinder(this);

    /** Vpn Api instance for the shared vpn */
    public final ZVpnApi vpnApi = new ZVpnApi(this);

    /** Vpn Listener session to the device */
    public VpnSession session = null;

    /** Weak reference to the singleton vpn service instance */
    public static WeakReference<ZVpnService> serviceReference;

    /** Network state information */
    public static NetworkState currentNetworkState;

    /**
     * Static, so the handles outlive a single service instance; onDestroy unregisters every handle
     * and clears the list, and the next onCreate adds four new ones.
     */
    public static final ArrayList<Handle> subscriptions = new ArrayList<Handle>(2);

    /** Notification used for foreground service */
    public Notification notification = null;

    /**
     * Guards startForeground in onStartCommand so it runs once per service instance even when
     * start commands repeat.
     */
    public boolean foregroundStarted = false;

    /**
     * Set by start() before it asks the system to launch the service, and cleared in
     * onStartCommand and onDestroy; while set, further start() calls neither launch nor restart
     * anything.
     */
    public static boolean starting = false;

    /** Native method calls */
    private native boolean isIpv4Available();

    /**
     * Every bind gets the same binder object, which bindVpnService callbacks use to reach this
     * instance.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        log("onBind(): " + intent);

        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /** Set our instance and arguments */
    @Override
    public final void onCreate() {
        // The weak reference lets canBeStopped reach this instance without keeping the service
        // alive after it is destroyed.
        super.onCreate();
        log("--> onCreate()");

        AppLog.record("vpn service started", 1);

        serviceReference = new WeakReference<>(this);

        // vpnApi must be initialized before createSession runs on the executor, because
        // createSession hands it the interface descriptor.
        vpnApi.init();

        // Register network callbacks
        subscriptions.add(ModuleRegistry.getRegistry().register("com.prinevia.zvpn.network_changed", (channel, json, callback) -> {
            // The handler does not call onNetworkChanged directly; it binds with flag 0, so the
            // callback runs only if the service already exists and is given the bound instance.
            bindVpnService(getApplicationContext(), this::onNetworkChanged);
        }));

        subscriptions.add(ModuleRegistry.getRegistry().register("com.prinevia.zvpn.dns_timeout", (channel, json, callback) -> {
            bindVpnService(getApplicationContext(), this::onDnsTimeout);
        }));

        // This handler runs on this instance directly and restarts the session only while the
        // running flag is set.
        subscriptions.add(ModuleRegistry.getRegistry().register("com.prinevia.zvpn.dns_traffic_monitor_timeout", this::onDnsTrafficMonitorTimeout));

        subscriptions.add(ModuleRegistry.getRegistry().register("com.prinevia.zvpn.get_network_configuration", (channel, json, callback) -> {
            // Replies with the NetworkState's string form for an unfiltered lookup of the active
            // network (empty APN name, -1 for the type).
            callback.onReply(getCurrentNetworks("", -1).toString());
        }));

        // Building and establishing the tunnel is submitted to the shared executor, so onCreate
        // returns without waiting for the interface.
        VpnInternal.executor.submit(this::createSession);

        // Bind to the service, or start it if binding fails
        Context applicationContext = getApplicationContext();
        log("start()");
        VpnServiceConnection connection = new VpnServiceConnection(applicationContext);
        try {
            log("\tBinding...");
            // BIND_AUTO_CREATE keeps the service alive while this connection is bound; if binding
            // throws, the fallback below starts it as a started service instead, using the
            // foreground variant from Android O on.
            applicationContext.bindService(new Intent(applicationContext, ZVpnService.class), connection, BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            log("\tException: " + e);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                log("\tstartingForegroundService()");
                applicationContext.startForegroundService(new Intent(applicationContext, ZVpnService.class));
            } else {
                log("\tstartService()");
                applicationContext.startService(new Intent(applicationContext, ZVpnService.class));
            }
        }

        // Sent with an empty JSON object after the session has been scheduled; onDestroy publishes
        // the matching link-verification-disabled permission event.
        ModuleRegistry.getRegistry().send("com.prinevia.zvpn.mitigateLinkVerificationDisabledThreat", "{}");

        log("<-- onCreate()");
    }

    /** Close resources */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        log("onDestroy()");

        AppLog.record("vpn service stopped", 1);

        // Unregistering before vpnApi.destroy() stops registry events from calling createSession
        // on an API that is being torn down.
        for (Handle handle : subscriptions) {
            ModuleRegistry.getRegistry().unregister(handle);
        }
        subscriptions.clear();

        // Reset the starting flag
        starting = false;
        // serviceReference was set in onCreate, so it is non-null here; clearing it makes
        // canBeStopped fall back to its default result.
        vpnApi.destroy();
        serviceReference.clear();

        // Generate the Link Verification Disabled Threat...
        log("Generate Link Verification Disabled Threat....");
        // Generate permission denied event
        JSONObject obj = new JSONObject();
        try {
            obj.put("permission_type", "LINK_VERIFICATION_DISABLED");
        } catch (JSONException e) {
            //Nothing to do
        }
        // Reports the VPN going away as a permission-denied event of type
        // LINK_VERIFICATION_DISABLED on the native bridge.
        NativeBridge.instance.synthesis_fabric("com.prinevia.permission.denied", obj.toString());
    }

    @Override
    public final void onRevoke() {
        super.onRevoke();
        log("onRevoke()");
        ZVpnApi.log("onRevoke");
        AppLog.record("VPN Revoked");

        // When the user or another VPN app revokes this VPN, the API is stopped and the shared
        // internal state is shut down; the service object itself is left for the system to
        // destroy.
        vpnApi.stop();
        VpnInternal.shutdown();
    }


    /**
     * Used as a BindCallback from the dns_timeout handler; the parameter is the bound instance,
     * while the work runs on this.
     */
    public final void onDnsTimeout(ZVpnService instance) {
        if (isRunning()) {
            ZVpnService.log("ZVpnService event restarting vpn for dnsTimeout");
            createSession();
        }
    }

    public final void onDnsTrafficMonitorTimeout(String channel, String json, ZAuxiliary callback) {
        if (isRunning()) {
            ZVpnService.log("ZVpnService event restarting vpn for dns traffic monitor timeout");
            createSession();
        }
    }

    /**
     * Rebuilds the tunnel from scratch: releases the previous VpnSession, recomputes network
     * flags, configures a new Builder and establishes it. Every failure is logged and recorded
     * rather than thrown, so callers on the executor or in callbacks never see an exception.
     */
    public final void createSession() {
        log("--> createSession: ");

        try {
            // Stop the previous session
            if (session != null) {
                // Setting attempts to 0 and notifying wakes any thread waiting on the old session
                // so it can end.
                synchronized (session) {
                    session.attempts = 0;
                    session.notifyAll();

                    // Clears the owner's reference only while it still points at this session, so
                    // a newer session stored there in the meantime is kept.
                    if (session.owner.session == session) {
                        session.owner.session = null;
                    }
                }
            }

            // Create a new interface using the session Builder
            Builder builder = new Builder();
            currentNetworkState = getCurrentNetworks("", -1);

            // Flags: 1 = IPv4, 2 = IPv6, 0x200 = protected network, 0x400 = 10.x address
            if ((currentNetworkState.flags & 3) != 0) {
                // Add ipv4 address always but the route only if network is not protected
                if (currentNetworkState.hasFlag(1)) {
                    // When the network itself uses a 10.x address, the tunnel takes the 172.22
                    // address instead, keeping it outside that range.
                    if (currentNetworkState.hasFlag(1024)) {
                        builder.addAddress("172.22.100.2", 32);
                    } else {
                        builder.addAddress("10.22.100.2", 32);
                    }
                    // Without the protected flag, the default route sends all IPv4 traffic into
                    // the tunnel; with it, only the tunnel's own /32 address is routed, so other
                    // IPv4 traffic uses the network directly.
                    if ((currentNetworkState.flags & 0x200) == 0) {
                        builder.addRoute("0.0.0.0", 0);
                    } else {
                        if (currentNetworkState.hasFlag(1024)) {
                            builder.addRoute("172.22.100.2", 32);
                        } else {
                            builder.addRoute("10.22.100.2", 32);
                        }
                        ZVpnService.log("createSession: found protected network \"" + currentNetworkState.apnName + "\", allowing v4 traffic to bypass vpn");
                    }
                    builder.allowFamily(OsConstants.AF_INET);
                }

                // Add ipv6 address always but the route only if network is not protected
                if (currentNetworkState.hasFlag(2)) {
                    builder.addAddress("fd12:1:1:1::2", 64);
                    if ((currentNetworkState.flags & 0x200) == 0) {
                        builder.addRoute("::", 0);
                    } else {
                        // On a protected network only the ::/64 prefix is routed into the tunnel
                        // instead of the default route.
                        builder.addRoute("::", 64);
                        ZVpnService.log("createSession: found protected network \"" + currentNetworkState.apnName + "\", allowing v6 traffic to bypass vpn");
                    }
                    builder.allowFamily(OsConstants.AF_INET6);
                }

                // The four calls add at most one IPv4 and one IPv6 server per position, in the
                // order first IPv4, second IPv4, first IPv6, second IPv6.
                ArrayList<String> nameservers = getNameServers(currentNetworkState);
                addDnsServers(builder, nameservers, 1, true);
                addDnsServers(builder, nameservers, 1, false);
                addDnsServers(builder, nameservers, 2, true);
                addDnsServers(builder, nameservers, 2, false);

                builder.setMtu(1600);

                // Create a new interface using the builder and a name
                try {
                    // establish() returns null when the app is not prepared as the VPN, which is
                    // handled below without throwing.
                    ParcelFileDescriptor fd = builder.setSession(getString(R.string.app_name)).establish();
                    if (fd != null) {
                        // let the vpn Api know about the fd
                        vpnApi.setVpnInterface(fd);

                        // A VpnSession thread is started only when the flags hold one address
                        // family; with both IPv4 and IPv6 set, no session is created.
                        if ((currentNetworkState.flags & 3) != 3) {
                            session = new VpnSession(this, currentNetworkState);
                            new Thread(session).start();
                        }
                    } else {
                        ZVpnService.log("\tNull FileDescriptor returned.");
                        AppLog.record("createSession null FileDescriptor", 3);
                    }
                } catch (Exception e) {
                    ZVpnService.log("\tNot retrying, exception: " + e);
                    AppLog.record("createSession setInterface exception: " + e, 3);
                    // An exception while establishing or handing over the interface stops the API
                    // rather than retrying.
                    vpnApi.stop();
                }
            } else {
                ZVpnService.log("\tNo network detected, vpn is disabled");
            }
        } catch (Exception e) {
            ZVpnService.log("\tcreateSession exception: " + e);
            AppLog.record("createSession exception: " + e, 3);
        }

        log("<-- createSession");
    }

    /**
     * Stops only the API's tunnel; session state and registry subscriptions stay until onDestroy.
     */
    public final void stopSession() {
        vpnApi.stop();
    }

    /**
     * Stop the local vpn session if the vpn is running.
     *
     * @param context Android Context
     */
    public static void restartVpn(final Context context) {
        // Binding uses flag 0, so nothing happens unless the service instance already exists; the
        // session is stopped but not rebuilt here.
        if (running != false) {
            ZVpnService.bindVpnService(context, (instance) -> {
                instance.stopSession();
            });
        }
    }

    /**
     * Make sure the VPN service is running.
     *
     * @param context Android Context
     */
    public static void start(final Context context) {
        log("ZVpnService.enableLocalVpn");

        boolean isRunning = false;
        // Reading running under the class lock pairs with the synchronized setRunning and
        // isRunning.
        synchronized (ZVpnService.class) {
            isRunning = running;
        }

        // The service is launched only when it is neither running nor already starting; below
        // Android M nothing is started.
        if (isRunning == false && ZVpnService.starting == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ZVpnService.starting = true;

                AppLog.record("Starting VPN");

                // Start as a foreground service where the android version requires it
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                    context.startForegroundService(new Intent(context, ZVpnService.class));
                } else {
                    context.startService(new Intent(context, ZVpnService.class));
                }
            } else {
                log("\tWill not install VPN. Android version needs to be >= M.");
            }

        } else {
            log("\tAlready starting/running. Bypass.");

            // Reached when running or starting; a rebuild happens only when not starting and no
            // running API exists or the registered one reports it is not running.
            if (ZVpnService.starting == false && (runningVpnApi == null || runningVpnApi.isRunning() == false)) {
                // Make sure the vpn Api is running, or force it to restart
                ZVpnService.bindVpnService(context, (vpnService) -> {
                    log("ZVpnService.enableLocalVpn restarting vpn");
                    AppLog.record("enable ZDefend vpn", 1);
                    vpnService.createSession();
                });
            }
        }
    }

    /**
     * @return true if the vpn service may be stopped
     */
    public static boolean canBeStopped() {
        // Returns true unless the VPN is running and either the user never toggled it while login
        // plist data is present, or the device is on Android Q or later with the service alive and
        // set as always-on.
        boolean result = false;
        synchronized (ZVpnService.class) {
            result = running;
        }

        if (result == true) {
            // The reply defaults to an empty JSON object; if the request does not invoke the
            // callback before returning, that default is read, which is not "true", and the plist
            // check is skipped.
            AtomicReference<String> reply = new AtomicReference<>("{}");
            ModuleRegistry.getRegistry().request("com.prinevia.securewebapi.has_user_never_toggled_vpn", "{}", reply::set);
            if ("true".equals(reply.get())) {
                // Check if they have plist
                reply.set("");
                ModuleRegistry.getRegistry().request("com.prinevia.mdm.login.plist", "{}", reply::set);
                final JsonWrapper info = JsonWrapper.parse(reply.get());
                // A non-empty JSON reply whose status is anything but no_listeners keeps the VPN
                // from being stopped.
                if (info.json.length() != 0 && !"no_listeners".equals(JsonWrapper.optString(info.json, "status", ""))) {
                    log("canBeStopped: false - user had not disabled VPN");
                    return false;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ZVpnService currentService = serviceReference.get();

                if (currentService != null) {
                    result = !currentService.isAlwaysOn();
                    log("canBeStopped: " + result);
                    return result;
                }
            }
        }
        log("canBeStopped: default true");
        return true;
    }

    public final NetworkState getCurrentNetworks(String apnName, int activeNetwork) {
        NetworkState state = new NetworkState();

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                if (activeNetwork == -1) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                    // No active or connected network returns at once with IPv4 only, skipping the
                    // IPv6, fallback and protected-network checks below.
                    if (activeNetworkInfo == null || activeNetworkInfo.isConnected() == false) {
                        state.flags = 1;
                        return state;
                    }
                    state.type = activeNetworkInfo.getType();
                    state.apnName = activeNetworkInfo.getExtraInfo();
                    log("getCurrentNetworks activeNetwork, type: " + state.type + " apnName: " + state.apnName);
                } else {
                    state.type = activeNetwork;
                    state.apnName = apnName;
                    log("getCurrentNetworks network status, type: " + state.type + " apnName: " + state.apnName);
                }

                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);

                    // If this is an active network we care about and its state is connected
                    if ((netInfo.isConnected() && netInfo.getType() == state.type) && TextUtils.equals(state.apnName, netInfo.getExtraInfo())) {
                        // Retrieve the LinkProperties for the connection
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);

                        // Collect the address families of the link
                        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                            InetAddress inetAddress = linkAddress.getAddress();

                            // Loopback and link-local addresses are ignored, so an interface with
                            // only an fe80:: address adds no IPv6 flag.
                            if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                                String address = inetAddress.getHostAddress();

                                if (address != null) {
                                    if (address.indexOf(':') == -1) {
                                        state.flags |= 1;

                                        if (address.startsWith("10.")) {
                                            state.flags |= 0x400;
                                        }
                                    } else {
                                        state.flags |= 2;
                                    }
                                    log("getCurrentNetworks found " + address + " type " + netInfo.getTypeName());
                                }
                            }
                        }

                        // DNS servers are gathered once any family bit is set; because flags
                        // accumulate across networks, a later matching network also contributes
                        // its servers.
                        if ((state.flags & 3) != 0) {
                            for (InetAddress nameServer : linkProperties.getDnsServers()) {
                                String hostAddress = nameServer.getHostAddress();
                                if (!TextUtils.isEmpty(hostAddress)) {
                                    state.dnsServers.add(hostAddress);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        if (state.hasFlag(3)) {
            // If every nameserver is an IPv4 address, treat the network as IPv4 only
            boolean hasIpv6Nameserver = false;
            // A server with no dot counts as IPv6. An empty list also leaves hasIpv6Nameserver
            // false, so IPv6 is then cleared as well.
            for (String nameServer : state.dnsServers) {
                if (nameServer.indexOf('.') == -1) {
                    hasIpv6Nameserver = true;
                    break;
                }
            }

            if (!hasIpv6Nameserver) {
                // Unset IPv6
                state.flags = (state.flags & ~2);
            }
        }

        // Mobile network with only an ipv6 address
        if ((state.flags & 3) == 2 && state.type == ConnectivityManager.TYPE_MOBILE) {
            // Applies only to mobile networks left with IPv6 alone; if the native check reports no
            // IPv4, IPv4 is added back only for the one listed SIM operator code, and a failed
            // operator lookup uses an empty string that never matches.
            if (!isIpv4Available()) {
                String networkOperator;
                try {
                    TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                    networkOperator = manager.getSimOperator();
                } catch (Exception e) {
                    log("\tException:");
                    networkOperator = "";
                }

                if (networkOperator.trim().equals("302370")) {
                    state.flags |= 1;
                }
            } else {
                // IPv4 is available, accept ipv4 fallback no matter the apn
                state.flags |= 1;
            }
        }

        // When nothing was detected, for example after an exception in the lookup, IPv4 is assumed
        // so createSession still builds a tunnel.
        if (state.flags == 0) {
            log("getCurrentNetworks default IPv4");
            state.flags |= 1;
        }

        // Only a mobile network with the listed APN name gets the protected flag, which
        // createSession uses to limit its routes.
        if (state.type == ConnectivityManager.TYPE_MOBILE && state.apnName != null) {
            log("isProtectedNetwork: " + state.apnName + " proxy: null");
            if (state.apnName.equals("gn.gov.ie")) {
                state.flags |= 0x200;
            }
        }

        log("getCurrentNetworks type " + state.type + " result 0x" + Integer.toHexString(state.flags));
        return state;
    }

    /**
     * Asks the registry for servers matching the state's string form and parses the reply as a
     * JSON array of strings. No reply or an empty reply gives an empty list; a JSON error returns
     * whatever entries were added before it.
     */
    public static ArrayList<String> getNameServers(NetworkState currentNetworkState) {
        ArrayList<String> result = new ArrayList<>();

        try {
            String currentNetwork = currentNetworkState.toString();
            // Get the list of name servers based on the current network type and info.
            final String[] arr = new String[]{null};
            ModuleRegistry.getRegistry().request("com.prinevia.zvpn.get_name_servers", currentNetwork, reply -> {
                arr[0] = reply;
            });

            if (!TextUtils.isEmpty(arr[0])) {
                final JSONArray nameServers = new JSONArray(arr[0]);
                for (int i = 0; i < nameServers.length(); i++) {
                    final String nameServerAddress = nameServers.getString(i);
                    result.add(nameServerAddress);
                }
            }
        } catch (JSONException e) {
            // Nothing to do
        }

        return result;
    }

    /** Adds the position-th (1-based) nameserver of the requested address family */
    public static void addDnsServers(Builder builder, ArrayList<String> result, int position, boolean addIpv4Nameserver) {
        for (String dnsServer : result) {
            if ((dnsServer.indexOf(':') == -1) == addIpv4Nameserver) {
                if (position == 1) {

                    try {
                        builder.addDnsServer(dnsServer);
                        ZVpnService.log("\taddDnsServer: " + dnsServer);
                    } catch (Exception e) { // could throw an IllegalArgumentException
                        AppLog.record("invalid DNS address - " + e, 3);
                    }
                    // Returns after the first match even when addDnsServer rejected it, so an
                    // invalid address is not replaced by a later one.
                    return;
                }
                position--;
            }
        }
    }

    /**
     * Used as a BindCallback from the network_changed handler; it rebuilds the session only while
     * the running flag is set.
     */
    public final void onNetworkChanged(ZVpnService instance) {
        boolean isRunning = false;
        synchronized (ZVpnService.class) {
            isRunning = running;
        }

        if (isRunning) {
            log("ZVpnService event restarting vpn for network change");
            AppLog.record("restarting vpn for device network changed", 1);
            createSession();
        }
    }

    /**
     * With a registered notification callback, returns its notification directly. Without one, it
     * returns the cached generic notification or builds one on a silent channel, then schedules a
     * check 5 seconds later that posts the callback's notification under NOTIFY_ID once one
     * exists.
     */
    public final Notification createNotification(Context context) {

        final NotificationCallback callback = VpnInternal.getNotificationCallback(context);

        if (callback == null) {
            ZVpnService.log("\tNotification callback is null");

            if (this.notification != null) {
                return this.notification;
            }

            // Make a generic notification
            NotificationCompat.Builder builder = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String CHANNEL_ID = "com.prinevia.zips.zvpn";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_NONE);

                channel.setDescription("VPN notification channel");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                notificationManager.createNotificationChannel(channel);

                builder = new NotificationCompat.Builder(context, channel.getId());
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            builder.setSound(null);
            builder.setOngoing(false);
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(false);
            builder.setContentTitle("Local VPN is protecting your device");
            builder.setContentText("");
            // getIdentifier returns 0 when the app has no drawable with this name.
            int drawable = context.getResources().getIdentifier("ic_running_notification", "drawable", context.getPackageName());
            builder.setSmallIcon(drawable);
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }

            final Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    NotificationCallback callback = VpnInternal.getNotificationCallback(context);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if ((callback != null) && (notificationManager != null)) {
                        Notification notification = callback.build(context);

                        // Now update the notification
                        notificationManager.notify(NOTIFY_ID, callback.build(context));

                        ZVpnService.log("VPN notification updated");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String CHANNEL_ID = "com.prinevia.zips.zvpn";

                            // If the callback's notification uses a different channel, the generic
                            // channel is deleted and the cached notification cleared 5 seconds
                            // later, so the next call without a callback builds a new one.
                            if (!CHANNEL_ID.equals(notification.getChannelId())) {
                                final Runnable cleanupRunnable = new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            // Delete the generic channel
                                            notificationManager.deleteNotificationChannel(CHANNEL_ID);
                                        } catch (Exception ex) {
                                            // nothing to do
                                        }

                                        ZVpnService.this.notification = null;
                                    }
                                };
                                VpnInternal.executor.schedule(cleanupRunnable, 5, TimeUnit.SECONDS);
                            }
                        }

                    } else {
                        ZVpnService.log("Unable to update VPN notification");
                    }
                }
            };
            VpnInternal.executor.schedule(updateRunnable, 5, TimeUnit.SECONDS);

            this.notification = builder.build();
            return this.notification;
        }

        return callback.build(context);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it; only a
        // failure below asks for the intent to be redelivered.
        int result = START_NOT_STICKY;
        // Clearing starting here lets the next start() call launch or restart the service again.
        starting = false;

        log("--> onStartCommand()");

        try {
            if (foregroundStarted == false) {
                foregroundStarted = true;

                ZVpnService.log("onStartCommand calling startForeground!");
                // Services launched with startForegroundService must call startForeground soon
                // after starting, which this does on the first command.
                startForeground(NOTIFY_ID, createNotification(getApplicationContext()));
            }
            log("<-- onStartCommand()");
            result = START_NOT_STICKY;
        } catch (Exception e) {
            log("onStartCommand exception: " + e);
            result = START_REDELIVER_INTENT;
        }

        return result;
    }

    /** Set Running Status and active zVpnApi instance (or null if not running) */
    public static synchronized void setRunning(final boolean running, final ZVpnApi zVpnApi) {
        ZVpnService.log("setIsRunning(): " + running);

        // Both fields change together under the class lock, so readers that take the same lock see
        // a matching running flag and API.
        ZVpnService.running = running;
        ZVpnService.runningVpnApi = zVpnApi;
    }

    /** Internal running state accessor method. Use VpnApi {@link ZVpnApi#isRunning()} method to check true running status */
    public static synchronized boolean isRunning() {
        return running;
    }

    /**
     * Bind tot he ZVpnService and invoke the callback if possible
     *
     * @param androidContext Android context
     * @param bindCallback   callback to invoke if able to connect to the service
     */
    public static void bindVpnService(final Context androidContext, final BindCallback bindCallback) {
        final BindConnection bindConnection = new BindConnection(androidContext, bindCallback);

        try {
            // Flag 0 does not create the service; if binding fails the connection is unbound at
            // once, and any exception is logged rather than thrown, so the callback simply never
            // runs.
            if (!androidContext.bindService(new Intent(androidContext, ZVpnService.class), bindConnection, 0)) {
                androidContext.unbindService(bindConnection);
            }
        } catch (Exception ex) {
            LogUtil.error("Error binding/unbinding vpn service", ex);
        }
    }

    /** Helper to write all log entries with our prefix */
    public static void log(final String msg, Object... params) {
        // Each message is prefixed with the class's simple name and written at debug level with
        // its format parameters.
        LogUtil.write(Log.DEBUG, ZVpnService.class.getSimpleName() + ": " + msg, params);
    }
}
