/*
 * Builds an AuthChallenge of type UPRequired, with no confirmation display codes, from one JSON
 * entry of the server's challenge list. It adds no fields, so parcelling relies on the base class
 * alone and CREATOR rebuilds from that.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.os.Parcel;

import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeConfirmationMethodType;
import com.rsa.mfasecuridlib.model.AuthChallengeType;
import com.rsa.mfasecuridlib.model.UserAccount;

import org.json.JSONObject;

/**
 * A pending sign-in challenge as the server lists it for an authenticator (after a push).
 */
public class PushAuthChallenge extends AuthChallenge {

    public PushAuthChallenge(String refId, UserAccount userAccount, String applicationName, String confirmationCode,
                             AuthChallengeConfirmationMethodType confirmationMethod, String notificationTriggerTime) {
        super(refId, userAccount, applicationName, AuthChallengeType.UPRequired, confirmationCode, confirmationMethod,
                null, notificationTriggerTime);
    }

    protected PushAuthChallenge(Parcel parcel) {
        super(parcel);
    }

    /** From one entry of the server's challenge list. */
    public static PushAuthChallenge from(JSONObject c, UserAccount account) {
        // Null, not an empty string, when the entry lacks confirmationValue; the same value feeds
        // the choice of confirmation method.
        String code = c.optString("confirmationValue", null);
        // challengeId and application become empty strings when absent; createdAt keeps its
        // decimal form, or null when the key is missing.
        return new PushAuthChallenge(c.optString("challengeId"), account, c.optString("application"), code,
                AuthChallengeConfirmationMethodType.approveConfirmationMethod(c.optString("confirmationMethod", null), code),
                c.has("createdAt") ? String.valueOf(c.optLong("createdAt")) : null);
    }

    @Override
    public boolean updateUserAccount(UserAccount userAccount, Context context) {
        // Takes any account, null included, and always reports success; the context goes unused.
        this.userAccount = userAccount;
        return true;
    }

    public static final Creator<PushAuthChallenge> CREATOR = new Creator<PushAuthChallenge>() {
        @Override
        public PushAuthChallenge createFromParcel(Parcel in) {
            return new PushAuthChallenge(in);
        }

        @Override
        public PushAuthChallenge[] newArray(int size) {
            return new PushAuthChallenge[size];
        }
    };
}
