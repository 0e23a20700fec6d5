/*
 * A manager for detection workers and VPN-watcher callbacks, with every method implemented
 * natively. Callers reach it through the static getInstance. The state it keeps per instance is a
 * map of start times by string key, the current worker, a started flag and a VpnWatcher. Its four
 * listener objects are built once per manager, so every registration made through one manager
 * hands out the same objects. Workers report to it through workerStarted and workerStopped.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.net.Uri;

import androidx.work.WorkManager;

import com.prinevia.VpnWatcher;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import z9.Loader;

public class DetectionWorkerManager {
    public static String TAG;
    public static final List<String> workerTags = null;

    public static final DetectionWorkerManager
            instance = null;

    /**
     * HashMap, so it allows a null key and keeps one entry per key, with a later put replacing the
     * earlier time.
     */
    public final Map<String, Long> startTimes = new HashMap<>();
    public DetectionWorker currentWorker;
    public boolean isStarted = false;
    /**
     * A final object created once per manager, with no state of its own.
     */
    public final Object BATTERY_MUTEX = new Object();

    public VpnWatcher vpnWatcher = null;

    /**
     * Like the other three listener fields, this is final and set when the manager is constructed,
     * so it exists before any native method on the instance can run.
     */
    public final DetectionStateCallback detectionStateCallback = new DetectionStateCallback() {
        static {
            Loader.l(-1152753408);
        }

        @Override
        public native void onStateChanged(DetectionState oldState, DetectionState newState);
    };

    public final ThreatCallback threatCallback = new ThreatCallback() {
        static {
            Loader.l(-1404366405);
        }

        @Override
        public native void onThreat(Uri source, Threat threat);
    };

    /**
     * Receives the two booleans as given; the Java side does not check combinations such as
     * connected without connecting.
     */
    public final VpnWatcher.StatusListener statusWatcherIF = new VpnWatcher.StatusListener() {
        static {
            Loader.l(440335625);
        }

        @Override
        public native void onStatusChanged(boolean connecting, boolean connected);
    };

    public final VpnWatcher.ExternalListener externalVpnWatcherIF = new VpnWatcher.ExternalListener() {
        static {
            Loader.l(-1659907731);
        }

        @Override
        public native void onExternalVpnStarted();

        @Override
        public native void onExternalVpnStopped();
    };

    // Registers the native bodies and fills in the static fields.
    static {
        Loader.l(1434986369);
        // Runs only after Loader.l returns, so the native initializer comes after the class's own
        // Loader.l call and runs once per class load.
        $z9$COI();
    }

    private static native void $z9$COI();

    public static native DetectionWorker access$000(DetectionWorkerManager manager);

    public static native void access$100(String message);

    public static native VpnWatcher access$200(DetectionWorkerManager manager);

    public native static DetectionWorkerManager getInstance();

    public native static void info(String message);

    public native void registerVpnWatcher(Context context);
    public native void stop(Context context);
    public native void calculateVpnWatcher();
    public native void workerStarted(DetectionWorker worker);
    public native void workerStopped(DetectionWorker worker);
    private native void cleanUp();
    public native boolean isWorkerRunning();
    public native boolean hasNewerWorker(DetectionWorker worker);
    /**
     * Takes a Context like stop, registerVpnWatcher and the private URL-handler and battery
     * helpers, so callers must have one available.
     */
    public native void start(Context context);
    private native void registerForUrlHandler(Context context);
    private native void unregisterForUrlHandler(Context context);
    private native void checkBatteryOptimization(Context context);
    private native boolean hasPermission(Context context, String permission);
    private native void cancelAll(Context context);
    private native void queueAll(WorkManager wm);
    /**
     * The tag and time are passed as given; this Java code sets no range on the long value.
     */
    private native void queueWorker(WorkManager wm, String tag, long time);
    private native boolean isRunning(WorkManager wm, String tag);
    private native boolean isIdle(WorkManager wm, String tag);
    private native void printWorkers(WorkManager wm);
}
