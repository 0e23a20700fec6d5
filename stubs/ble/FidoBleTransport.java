// Stand-in for the FIDO-over-Bluetooth transport, a device: while the app lets nearby computers reach
// it (HomeViewModel: START), a computer's CTAP request is handed to the signed-in screen in front, and
// the user's answer comes back through the FidoBiometricHandler (a reset's through the ResetCallback);
// a computer that gives up closes the screen's passkey dialog. No radio and no CTAP encoding.
package ble;

import android.content.Context;

import com.rsa.mfasecuridlib.authenticator.Authenticator;
import com.rsa.mfasecuridlib.authenticator.fido.FidoMetadata;
import com.rsa.mfasecuridlib.authenticator.fido.FidoRelyingPartyInfo;
import com.rsa.mfasecuridlib.authenticator.fido.FidoUserInfo;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20GetAssertionRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20MakeCredentialRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20Request;

import java.nio.charset.StandardCharsets;
import java.util.List;

import qg.ActiveScreenTracker;
import ug.FidoBiometricHandler;
import ug.FidoRequestListener;
import ug.ResetCallback;

public final class FidoBleTransport {
    private static volatile boolean advertising;

    private FidoBleTransport() {
    }

    public static void start() {
        advertising = true;
    }

    public static void stop() {
        advertising = false;
    }

    /** A computer asks for a new credential for a user of a relying party. */
    public static Answer makeCredential(String rpId, String rpName, String userName, String displayName) {
        FidoMetadata metadata = new FidoMetadata(new FidoRelyingPartyInfo(rpId, rpName, null),
                new FidoUserInfo(userName.getBytes(StandardCharsets.UTF_8), userName, displayName, null), 0L);
        return send(new CTAP20MakeCredentialRequest((byte) 0, 0, true, metadata));
    }

    /** A computer asks to sign in; the authenticators are the accounts holding a credential for it. */
    public static Answer getAssertion(List<Authenticator> authenticators) {
        return send(new CTAP20GetAssertionRequest((byte) 0, 0, true, true, authenticators));
    }

    /** A computer asks to reset the authenticator's passkeys: the screen in front asks the user. */
    public static ResetAnswer reset() {
        FidoRequestListener screen = screen();
        if (screen == null) {
            return null;
        }
        ResetAnswer answer = new ResetAnswer();
        screen.onResetFidoRequested(answer);
        return answer;
    }

    /** The computer gives up: the passkey dialog closes and its request stays unanswered. False when nobody listens. */
    public static boolean cancel() {
        FidoRequestListener screen = screen();
        if (screen != null) {
            screen.onDismissFidoDialog();
        }
        return screen != null;
    }

    /** Null when the app does not listen or no signed-in screen is in front to ask the user. */
    private static Answer send(CTAP20Request request) {
        FidoRequestListener screen = screen();
        if (screen == null) {
            return null;
        }
        Answer answer = new Answer();
        screen.onFidoRequest(request, answer);
        return answer;
    }

    private static FidoRequestListener screen() {
        return advertising ? ActiveScreenTracker.INSTANCE.getActiveScreen() : null;
    }

    /** The user's answer as the computer receives it: null until given. */
    public static final class Answer implements FidoBiometricHandler {
        private volatile Boolean allowed;
        private volatile Authenticator authenticator;

        public Boolean getAllowed() {
            return allowed;
        }

        public Authenticator getAuthenticator() {
            return authenticator;
        }

        @Override
        public void authenticate(Context context, FidoMetadata metadata) {
            allowed = true;
        }

        @Override
        public void authenticate(Context context, FidoMetadata metadata, Authenticator authenticator) {
            this.authenticator = authenticator;
            allowed = true;
        }

        @Override
        public void onDenied() {
            allowed = false;
        }
    }

    /** The user's answer to a reset as the computer receives it: null until given, true when reset. */
    public static final class ResetAnswer implements ResetCallback {
        private volatile Boolean reset;

        public Boolean getReset() {
            return reset;
        }

        @Override
        public void onReset() {
            reset = true;
        }

        @Override
        public void onCancel() {
            reset = false;
        }
    }
}
