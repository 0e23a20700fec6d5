package a5;

import android.content.Context;

import com.prinevia.api.v5.ZContentInspectionMode;
import com.prinevia.api.v5.ZDefendMultiTenant;
import com.prinevia.api.v5.ZDefendVpn;
import com.prinevia.api.v5.ZLoginStatus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Facade of the SDK behind the v5 API: start-up, background work, login and web-threat settings. */
public class DefendImpl {

    /** The SDK's background thread; tasks run one after another, off the caller's thread. */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "prinevia-sdk");
        thread.setDaemon(true);
        return thread;
    });

    static volatile Context context;
    private static volatile ZLoginStatus loginStatus = ZLoginStatus.LOGGED_OUT;

    /**
     * Starts the SDK when the app's process comes up (ZDetectionProvider.onCreate): loads the
     * engine and registers the listeners of the v5 API, these once per process.
     */
    public static synchronized void initialize(Context appContext) {
        boolean first = context == null;
        context = appContext.getApplicationContext();
        NativeBridge.load(context);
        if (first) {
            ModuleRegistry.getInstance().addListener("com.prinevia.loggedin", (t, p, r) -> loginStatus = ZLoginStatus.LOGGED_IN);
            ModuleRegistry.getInstance().addListener("com.prinevia.loggedout", (t, p, r) -> loginStatus = ZLoginStatus.LOGGED_OUT);
            ZDefendVpn.initialize(context);
            ZDefendMultiTenant.initialize(context);
        }
    }

    public static void execute(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LogUtil.error("background task failed", e);
            }
        });
    }

    public static void post(Runnable task) {
        execute(task);
    }

    public static void runInBackground(Runnable task) {
        execute(task);
    }

    /** Hands the licence to the engine; the "com.prinevia.loggedin" event follows only if it is accepted. */
    public static void login(String licenseKey, String endpointDomain) {
        String payload = new JsonWrapper().put("license_key", licenseKey).put("endpoint_domain", endpointDomain).json.toString();
        execute(() -> ModuleRegistry.getInstance().publish("com.prinevia.api.login", payload));
    }

    public static void logout() {
        execute(() -> ModuleRegistry.getInstance().publish("com.prinevia.api.logout", "{}"));
    }

    public static ZLoginStatus getLoginStatus() {
        return loginStatus;
    }

    public static ZContentInspectionMode getContentInspectionMode() {
        return ZContentInspectionMode.valueOf((String) SettingsStore.get("com.prinevia.zdefend.content_inspection_mode",
                ZContentInspectionMode.DISABLED.name()));
    }

    /** From now on the engine answers web threats with its blocked page. */
    public static void mitigateWebThreats() {
        SettingsStore.setBoolean("com.prinevia.zdefend.mitigate_web_threats", true);
    }
}
