package com.rsa.mfasecuridlib.model.token;

/**
 * A one-time password and the time (epoch milliseconds) at which it stops being current.
 */
public class Otp {
    private final String code;
    private final long expirationTime;

    public Otp(String code, long expirationTime) {
        this.code = code;
        this.expirationTime = expirationTime;
    }

    public String getCode() {
        return code;
    }

    public long getExpirationTime() {
        return expirationTime;
    }
}
