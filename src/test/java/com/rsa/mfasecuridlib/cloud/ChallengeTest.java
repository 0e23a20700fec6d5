/*
 * Tests the cloud sign-in request flow from end to end. A request raised on the test server is
 * listed by getAuthChallenges and answered through respondToAuthChallenge, and the test then
 * compares the outcome with the status the server recorded. The fetch helper collects the
 * callback's list and asserts that the call ended in SUCCESS, while answer returns the raw status
 * code so tests can expect error codes. One test drives the real push path through a registered
 * messaging service whose static queue the test polls; the others register through the base class
 * and fetch directly.
 */
package com.rsa.mfasecuridlib.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rsa.mfasecuridlib.MfaCloud;
import com.rsa.mfasecuridlib.callback.AuthChallengesCallback;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.PushNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest extends CloudTestBase {
    /** Stands for the app's push entry. */
    public static class PushEntry extends FirebaseMessagingService {
        /**
         * Static, so the service instance that the messaging library creates and the test method
         * share one queue; the test blocks on it with a timeout instead of spinning.
         */
        static final BlockingQueue<RemoteMessage> RECEIVED = new LinkedBlockingQueue<>();

        @Override
        public void onMessageReceived(RemoteMessage message) {
            RECEIVED.add(message);
        }
    }

    /**
     * The callback only fills the list. Because status() waits for the future and then idles the
     * main looper, callbacks posted to the main thread have already run when found is returned.
     */
    private List<AuthChallenge> fetch(String uid) throws Exception {
        List<AuthChallenge> found = new ArrayList<>();
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.getAuthChallenges(context, uid, new AuthChallengesCallback() {
            // onError is left empty because the SUCCESS assertion around the call already fails
            // the test on any other status.
            @Override
            public void onError(int code) {
            }

            @Override
            public void onSuccess(List<AuthChallenge> list) {
                found.addAll(list);
            }
        })));
        return found;
    }

    /**
     * Passes no callback and returns the status code, so callers can compare it with SUCCESS or
     * with error codes such as EXPIRED or NOT_FOUND.
     */
    private int answer(AuthChallenge challenge, int answer) throws Exception {
        return status(MfaCloud.respondToAuthChallenge(context, challenge, answer, null));
    }

    @Test
    public void pushedChallengeIsFetchedAndApproved() throws Exception {
        // Declares PushEntry with an intent filter for the messaging action, so messages delivered
        // to the app resolve to this service.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName entry = new ComponentName(context, PushEntry.class);
        pm.addServiceIfNotPresent(entry);
        pm.addIntentFilterForService(entry, new IntentFilter(FirebaseMessagingService.ACTION));
        FirebaseApp.initializeApp(context);
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        // Polls the token task up to 100 times at 50 ms, about 5 seconds in all; getResult below
        // throws if the task is still not complete.
        for (int i = 0; i < 100 && !token.isComplete(); i++) {
            Thread.sleep(50);
        }
        String code = server.addRegistrationCode(UID, null, 60_000);
        // Registers with the real messaging token as the push token, so the server's challenge can
        // reach this device as a push.
        assertEquals(MfaStatus.SUCCESS, status(MfaCloud.registerWithCode(context, server.url(), code, null, token.getResult(), null)));

        String id = server.raiseChallenge(UID, "Mail");
        // Waits up to 10 seconds; a null result means no push arrived, and the next assertion
        // fails.
        RemoteMessage push = PushEntry.RECEIVED.poll(10, TimeUnit.SECONDS);
        assertNotNull(push);
        // The push's data map is rebuilt as JSON text, the form parsePushNotification takes; its
        // refId must be the id of the raised challenge.
        PushNotification parsed = new com.rsa.mfasecuridlib.utility.ChallengeHelper(context)
                .parsePushNotification(new org.json.JSONObject(push.getData()).toString());
        assertEquals(id, parsed.getRefId());

        // Fetches for the user id named in the parsed push, not for UID directly.
        List<AuthChallenge> pending = fetch(parsed.getUserAccount().getUserId());
        assertEquals(1, pending.size());
        assertEquals("Mail", pending.get(0).getApplicationName());
        assertEquals(MfaStatus.SUCCESS, answer(pending.get(0), MfaCloud.APPROVE));
        assertEquals("APPROVED", server.challengeStatus(id));
        // Once approved, the challenge is no longer listed, even when the fetch is made with a
        // null user id.
        assertTrue(fetch(null).isEmpty());
    }

    @Test
    public void deniedCancelledAndTimedOutAreRecordedOnce() throws Exception {
        register();
        String denied = server.raiseChallenge(UID, "VPN");
        String cancelled = server.raiseChallenge(UID, "VPN");
        String timedOut = server.raiseChallenge(UID, "VPN");
        for (AuthChallenge c : fetch(UID)) {
            // Each challenge gets its answer by ref id: the denied one gets DENY, the cancelled
            // one gets CANCEL, and the remaining one gets TIME_OUT.
            int a = c.getRefId().equals(denied) ? MfaCloud.DENY : c.getRefId().equals(cancelled) ? MfaCloud.CANCEL : MfaCloud.TIME_OUT;
            assertEquals(MfaStatus.SUCCESS, answer(c, a));
            // A second answer to an already answered challenge returns EXPIRED and does not
            // overwrite the first outcome, as the status checks after the loop confirm.
            assertEquals(MfaCloud.EXPIRED, answer(c, MfaCloud.APPROVE));
        }
        assertEquals("DENIED", server.challengeStatus(denied));
        assertEquals("CANCELLED", server.challengeStatus(cancelled));
        assertEquals("TIMED_OUT", server.challengeStatus(timedOut));
    }

    @Test
    public void challengeOfAnotherUserIsNotFound() throws Exception {
        register();
        server.addUser("user-2", "two@demo.example", "demo");
        server.raiseChallenge("user-2", "VPN");
        // A challenge raised for user-2 is not listed for UID.
        assertTrue(fetch(UID).isEmpty());
        // A hand-built challenge that carries user-2's account and ref id "x" is answered with
        // NOT_FOUND.
        AuthChallenge foreign = new com.rsa.mfasecuridlib.internal.PushAuthChallenge("x",
                new com.rsa.mfasecuridlib.model.UserAccount("demo", "user-2"), "VPN", null, null, null);
        assertEquals(MfaCloud.NOT_FOUND, answer(foreign, MfaCloud.APPROVE));
    }
}
