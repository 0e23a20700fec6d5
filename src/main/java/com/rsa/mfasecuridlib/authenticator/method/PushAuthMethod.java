package com.rsa.mfasecuridlib.authenticator.method;

import com.rsa.mfasecuridlib.MfaSecurID;
import com.rsa.mfasecuridlib.model.ParsePushNotificationResult;
import com.rsa.mfasecuridlib.model.PushNotification;
import com.rsa.mfasecuridlib.model.UserAccount;

/**
 * A challenge method that also exposes a push token, read only through this class.
 */
public class PushAuthMethod extends ChallengeAuthMethod {
    private String pushToken;

    /**
     * Parses the payload as ChallengeHelper.parsePushNotification does, with the SDK's storage. A
     * payload that does not parse, or an SDK not set up yet, gives an empty account and id.
     */
    public static ParsePushNotificationResult parsePushNotification(String pushPayload) {
        MfaSecurID sdk = MfaSecurID.instance;
        PushNotification notification = sdk == null ? null : sdk.getChallengeHelper().parsePushNotification(pushPayload);
        if (notification == null) {
            UserAccount dummyAccount = new UserAccount("", "", "");
            return new ParsePushNotificationResult(dummyAccount, "", false);
        }
        return new ParsePushNotificationResult(notification.getUserAccount(), notification.getRefId(),
                notification.isActionable());
    }

    public String getPushToken() {
        return this.pushToken;
    }
}
