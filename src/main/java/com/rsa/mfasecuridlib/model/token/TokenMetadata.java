/*
 * Holds the fields a token screen displays: serial number, nickname, expiry, code length and
 * interval, and whether a PIN is needed or the token is disabled. Every field is final and set
 * once by the constructor, and each getter returns it unchanged.
 */
package com.rsa.mfasecuridlib.model.token;

/**
 * What the token screens show of a token. An expiration date of 0 means the token never expires.
 */
public class TokenMetadata {
    private final String serialNumber;
    private final String nickname;
    private final long expirationDate;
    private final int otpLength;
    private final int otpInterval;
    private final boolean pinRequired;
    private final boolean disabled;

    /**
     * Stores the values as given, with no checks. A null serial number or nickname, or a zero or
     * negative length or interval, is kept and returned as is.
     */
    public TokenMetadata(String serialNumber, String nickname, long expirationDate, int otpLength,
                         int otpInterval, boolean pinRequired, boolean disabled) {
        this.serialNumber = serialNumber;
        this.nickname = nickname;
        this.expirationDate = expirationDate;
        this.otpLength = otpLength;
        this.otpInterval = otpInterval;
        this.pinRequired = pinRequired;
        this.disabled = disabled;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getNickname() {
        return nickname;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public int getOtpLength() {
        return otpLength;
    }

    /** Seconds each code stays current. */
    public int getOtpInterval() {
        return otpInterval;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
