package com.rsa.mfasecuridlib.internal;

/**
 * The JSON of a challenge QR code.
 */
public class QrCodeData {
    public String tenantId;
    public String uid;
    public String challengeId;
    public String payload;
    public String extraData;
}
