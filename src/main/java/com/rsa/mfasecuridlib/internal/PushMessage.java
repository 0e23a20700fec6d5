/*
 * Plain holder of a challenge push message's fields, all strings except sourceInfo, which holds an
 * array of them.
 */
package com.rsa.mfasecuridlib.internal;

/**
 * The JSON of a challenge push message.
 */
public class PushMessage {
    public String challengeId;
    public String uid;
    public String payload;
    public String approvalMode;
    public String details;
    public String confirmationValue;
    public String confirmationMethod;
    public String[] sourceInfo;
    public String requestInfo;
}
