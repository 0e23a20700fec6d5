/*
 * Shared fixture for the cloud tests. Before each test it closes and clears the SDK's static plain
 * database instance and starts a new server on port 0, meaning any free port, with tenant "demo"
 * and user UID; after each test it stops that server. status turns an SDK future into its status
 * code once its main-thread callbacks have run. register performs a code registration with access
 * PIN 1234 and push token "push-1" and returns the stored authenticator.
 */
package com.rsa.mfasecuridlib.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.rsa.mfasecuridlib.MfaCloud;
import com.rsa.mfasecuridlib.MfaSecurID;
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;
import com.rsa.mfasecuridlib.model.MfaStatus;

import org.junit.After;
import org.junit.Before;

import java.util.List;
import java.util.concurrent.Future;

import cloudstub.CloudServer;

/** Each test gets a fresh SDK database and a fresh cloud stand-in with one tenant and one user. */
public abstract class CloudTestBase {
    static final String UID = "user-1";
    Context context;
    CloudServer server;

    @Before
    public void setUp() throws Exception {
        // Closing and then nulling the static instance keeps one test's database object from being
        // reused by the next.
        if (MfaDatabasePlain.instance != null) {
            MfaDatabasePlain.instance.close();
        }
        MfaDatabasePlain.instance = null;
        context = ApplicationProvider.getApplicationContext();
        server = CloudServer.start(0);
        // As the tenant re-adds in UpkeepTest show, the first flag allows passkeys and the number
        // is the PIN requirement that the device stores.
        server.addTenant("demo", true, true, 1);
        server.addUser(UID, "user@demo.example", "demo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The status a call ended with; its callbacks have run. */
    static int status(Future<MfaStatus> call) throws Exception {
        // get() blocks until the call finishes; idling the main looper then runs the callbacks it
        // posted, so their effects are visible when this returns.
        int status = call.get().getStatus();
        shadowOf(Looper.getMainLooper()).idle();
        return status;
    }

    List<MfaAuthenticator> authenticators() throws Exception {
        return MfaSecurID.getInstance(context).getAuthenticators();
    }

    MfaAuthenticator register() throws Exception {
        String code = server.addRegistrationCode(UID, "1234", 60_000);
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.registerWithCode(context, server.url(), code, "1234", "push-1", null)));
        // The database was cleared in setUp, so the first authenticator is the one just
        // registered.
        return authenticators().get(0);
    }
}
