package com.prinevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import a5.DefendImpl;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the SDK as the app's process does (its provider is created) and waits for its work. */
public final class Sdk {
    public static Application start() {
        Robolectric.setupContentProvider(ZDetectionProvider.class, "com.rsa.securidapp.zdetection.provider");
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the SDK's background tasks and the main-thread callbacks they post, until both are idle. */
    public static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            DefendImpl.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
