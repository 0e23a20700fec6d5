package com.rsa.mfasecuridlib.model;

/**
 * What a push payload names: the account, the challenge id, and whether the challenge may be
 * approved after unlocking the device.
 */
public class ParsePushNotificationResult {
    private final UserAccount userAccount;
    private final String challengeId;
    private final boolean actionable;

    public ParsePushNotificationResult(UserAccount userAccount, String challengeId, boolean actionable) {
        this.userAccount = userAccount;
        this.challengeId = challengeId;
        this.actionable = actionable;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public boolean isActionable() {
        return actionable;
    }
}
