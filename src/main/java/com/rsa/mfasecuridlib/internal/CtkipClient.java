/*
 * Turns a provisioning link or plain server address into a token without the seed crossing the
 * network. It posts the binding id, a fresh client nonce and any activation code or password
 * through CloudClient. From the answer it rebuilds the seed with seed(), checks it against the
 * server's seedCheck prefix and rejects a serial already stored. The result is a ProvisionedToken
 * whose readToken hands the prepared TokenEntity on; nothing is stored here.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import com.rsa.mfasecuridlib.MfaCloud;
import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.exception.CtkipInvalidUrlException;
import com.rsa.mfasecuridlib.exception.MfaException;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token provisioning from a provisioning server. The device sends a nonce with the activation
 * code or password the token needs; the server answers with its nonce and the token's serial.
 * Both sides derive the seed as HMAC-SHA256(code, device nonce | server nonce), so it never
 * travels; a short check value from the server confirms both derived the same.
 */
public final class CtkipClient {
    private CtkipClient() {
    }

    /** The token of a provisioning link given through {@code OtpAuthMethodSpecification.createFromCtkip}. */
    public static ProvisionedToken provision(Context context, CtkipMethodSpecification specification) throws MfaException {
        try {
            // A specification's link never trusts an unaccepted certificate. Here a JSONException
            // from a missing answer field becomes INVALID_RESPONSE, while the four-argument
            // overload lets it propagate.
            return provision(context, specification.ctkipFile, specification.password, false);
        } catch (JSONException e) {
            throw new MfaException("invalid answer", MfaCloud.INVALID_RESPONSE);
        }
    }

    /** Provisions the token of the link (or URL); MfaSecurID.addAuthenticator stores it. */
    public static ProvisionedToken provision(Context context, String link, String password, boolean acceptUntrusted)
            throws MfaException, JSONException {
        String url;
        String activationCode = null;
        try {
            URI uri = new URI(link == null ? "" : link.trim());
            // An mfatoken ctkip link counts only when its query names an http or https server;
            // otherwise it falls to the next branch, whose scheme test fails and INVALID_URL
            // follows.
            if (CtfUriValidator.isCtkipUri(uri) && CtfUriValidator.isCtkipQuery(uri.getQuery())) {
                url = CtfUriValidator.parameter(uri.getQuery(), "url");
                activationCode = CtfUriValidator.parameter(uri.getQuery(), "activationCode");
            } else if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null) {
                // A plain http or https address is used whole, with no activation code.
                url = uri.toString();
            } else {
                throw new CtkipInvalidUrlException("not a provisioning link", MfaCloud.INVALID_URL);
            }
        } catch (URISyntaxException e) {
            throw new CtkipInvalidUrlException("not a provisioning link", MfaCloud.INVALID_URL);
        }
        // 16 random bytes give a 32-character lowercase hex nonce, and both sides feed the hex
        // text, not the raw bytes, into the HMAC.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String clientNonce = hex(nonce);
        String bindingId = OtpAuthMethod.getBindingId(context);
        JSONObject body = new JSONObject().put("bindingId", bindingId).put("clientNonce", clientNonce);
        if (activationCode != null && !activationCode.isEmpty()) {
            body.put("activationCode", activationCode);
        }
        if (password != null && !password.isEmpty()) {
            body.put("password", password);
        }
        // The empty path posts to the server address exactly as the link gave it.
        JSONObject answer = CloudClient.post(url, "", body, acceptUntrusted);
        String serial = answer.getString("serial");
        // The secret is the activation code when one was sent, else the password, else the serial.
        // For example, a link with both a code and a password derives from the code, while a bare
        // URL without a password derives from the serial the server returned.
        String secret = body.has("activationCode") ? activationCode : body.has("password") ? password : serial;
        byte[] seed = seed(secret, clientNonce, answer.getString("serverNonce"));
        // seedCheck must be a prefix of the lowercase hex seed, so a check value in uppercase
        // fails.
        if (!hex(seed).startsWith(answer.getString("seedCheck"))) {
            throw new MfaException("the server derived another seed", MfaCloud.INVALID_RESPONSE);
        }
        AuthStorage storage = AuthStorage.getInstance(context);
        // This check comes after the server has answered, so the server has already been contacted
        // even when it throws.
        if (storage.database.tokenDao().findBySerialNumber(serial) != null) {
            throw new MfaException("the token is already on this device", MfaCloud.DUPLICATE_TOKEN);
        }
        // The serial doubles as nickname, algorithm 2 and pin type 0 are fixed, and an answer
        // without expiresAt gives expiration 0.
        return new ProvisionedToken(TokenSource.newToken(serial, serial, seed, answer.getInt("interval"),
                answer.getInt("digits"), 2, 0, answer.optLong("expiresAt"), bindingId));
    }

    /** A token the server has just issued, as a specification MfaSecurID.addAuthenticator reads. */
    public static final class ProvisionedToken extends OtpAuthMethodSpecification implements TokenSource {
        private final TokenEntity token;

        ProvisionedToken(TokenEntity token) {
            this.token = token;
        }

        @Override
        public TokenEntity readToken() {
            return token;
        }
    }

    /**
     * HMAC-SHA256 yields 32 bytes and only the first 16 become the seed, so a seedCheck can match
     * at most 32 hex characters.
     */
    static byte[] seed(String secret, String clientNonce, String serverNonce) throws MfaException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal((clientNonce + serverNonce).getBytes(StandardCharsets.UTF_8)), 16);
        } catch (GeneralSecurityException e) {
            throw new MfaException("HmacSHA256 unavailable", MfaCloud.INVALID_RESPONSE);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter adds 256 to a negative byte, so each byte gives exactly two digits; for
            // example, -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
