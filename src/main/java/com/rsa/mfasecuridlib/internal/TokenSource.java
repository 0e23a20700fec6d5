package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;

/**
 * A specification that carries its token itself (CTF text, STDID file or seed), so the token is
 * imported without a server.
 */
public interface TokenSource {
    TokenEntity readToken() throws MfaException;

    /**
     * A token row from its fields, checked: a seed, an interval above 0, 4 to 10 digits, a known
     * algorithm (1 = HmacSHA1, 2 = HmacSHA256, 3 = HmacSHA512), pin type 0 or 1.
     */
    static TokenEntity newToken(String serialNumber, String nickname, byte[] seed, int interval, int length,
                                int algorithm, int pinType, long expirationDate, String deviceBindingData)
            throws UnsupportedTokenFormatException {
        if (serialNumber == null || serialNumber.isEmpty() || seed == null || seed.length == 0 || interval <= 0
                || length < 4 || length > 10 || algorithm < 1 || algorithm > 3 || pinType < 0 || pinType > 1) {
            throw new UnsupportedTokenFormatException("token fields are not supported", 2308);
        }
        TokenEntity token = new TokenEntity();
        token.serialNumber = serialNumber;
        token.nickname = nickname;
        token.rootSeed = seed;
        token.interval = interval;
        token.length = length;
        token.algorithm = algorithm;
        token.pinType = pinType;
        token.expirationDate = expirationDate;
        token.deviceBindingData = deviceBindingData;
        return token;
    }
}
