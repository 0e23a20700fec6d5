package com.rsa.mfasecuridlib.authenticator.method;

import com.rsa.mfasecuridlib.model.ParsePushNotificationResult;
import com.rsa.mfasecuridlib.model.UserAccount;

/**
 * A challenge method that also exposes a push token, read only through this class.
 */
public class PushAuthMethod extends ChallengeAuthMethod {
    private String pushToken;

    public static ParsePushNotificationResult parsePushNotification(String pushPayload) {
        UserAccount dummyAccount = new UserAccount("", "", "");
        return new ParsePushNotificationResult(dummyAccount, "", false);
    }

    public String getPushToken() {
        return this.pushToken;
    }
}
