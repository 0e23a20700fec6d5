/*
 * Stand-in for the code-protection tool's runtime: native code that the tool puts into a protected
 * build, which can't be had here. Like it, it starts with the app's process (here as a content
 * provider in the manifest) and reports what it finds on the device to the app's secure callbacks
 * in ZshieldWrapper. It checks each time an activity is created: root signs
 * (devicecheck.DeviceState), an attached debugger, and an app that has been rebuilt debuggable.
 */
package protection;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;

import com.rsa.securidapp.repository.defence.wrapper.ZshieldWrapper;

import devicecheck.DeviceState;

public final class ProtectionRuntime extends ContentProvider {

    @Override
    public boolean onCreate() {
        Application app = (Application) getContext().getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                check(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return true;
    }

    private static void check(Context context) {
        if (DeviceState.isRooted()) {
            ZshieldWrapper.onRooting();
        }
        if (Debug.isDebuggerConnected()) {
            ZshieldWrapper.onDebugger();
        }
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            ZshieldWrapper.onIntegrity();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
