package data;

import android.content.Context;

import com.rsa.mfasecuridlib.MfaCloud;

/** The app's side of the registered authenticators' upkeep in the cloud. */
public final class TokenRepository {
    public static final TokenRepository INSTANCE = new TokenRepository();

    private TokenRepository() {
    }

    /** Gives every registered authenticator's server the device's new push token (in the background). */
    public void updateAuthenticators(Context context, String pushToken) {
        MfaCloud.updatePushToken(context, pushToken, null);
    }
}
