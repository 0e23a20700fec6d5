/*
 * Produces time-step one-time codes and transaction signatures for one token of one authenticator,
 * and rereads both rows through AuthStorage on every call. Each public call resolves the token,
 * and activeToken rejects a token that is missing or disabled. The call then derives the counter
 * and passes through otp or sign. Both take the key from seed() and the counter-and-PIN bytes from
 * message(). The protection token given to getOtp is remembered and reused by getNextOtp and by
 * signing, so while protected those need an earlier successful getOtp. protect, unprotect and
 * updatePin rewrite the stored seed and the pinProtected flag together in one transaction.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.DisabledTokenException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.InvalidPinException;
import com.rsa.mfasecuridlib.exception.InvalidPinLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTdpLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTokenOperationException;
import com.rsa.mfasecuridlib.exception.InvalidTxDataLengthException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.PinRequiredException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.exception.TransactionSigningException;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;
import com.rsa.mfasecuridlib.model.token.Otp;
import com.rsa.mfasecuridlib.model.token.TokenMetadata;
import com.rsa.mfasecuridlib.model.token.TransactionSignature;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OTP method of an authenticator, over its row in the token table. Codes follow HOTP
 * (RFC 4226) on the time step: counter = seconds since the epoch / interval, HMAC of the seed with
 * the token's algorithm over the counter (and the token PIN when the token has one), truncated to
 * the token's length. While the authenticator is OTP protected the seed is stored encrypted with
 * the protection key, and codes need the protection token.
 */
public class OtpAuthMethodImpl extends OtpAuthMethod {
    private static final String TAG = "com.rsa.mfasecuridlib.internal.OtpAuthMethodImpl";
    /**
     * Upper bound in bytes for raw transaction data and for transaction data payloads alike.
     */
    private static final int MAX_DATA_LENGTH = 4096;
    /**
     * Indexed by token.algorithm, where 1, 2 and 3 select an HMAC; index 0 is null, so algorithm 0
     * or any index outside 0 to 3 fails inside hmac and comes out as CryptoException.
     */
    private static final String[] ALGORITHMS = {null, "HmacSHA1", "HmacSHA256", "HmacSHA512"};

    public final AuthStorage storage;
    public final long authenticatorId;
    /**
     * Only ids are kept; every method fetches the rows again, so changes made through other
     * objects are seen.
     */
    public final long tokenId;
    /** The protection token of the last getOtp, for getNextOtp and signatures. */
    private OtpAuthProtectionToken protectionToken;

    public OtpAuthMethodImpl(AuthStorage storage, long authenticatorId, long tokenId) {
        this.storage = storage;
        this.authenticatorId = authenticatorId;
        this.tokenId = tokenId;
    }

    @Override
    public Otp getOtp(byte[] pin, OtpAuthProtectionToken protectionTokenValue) throws MfaException {
        TokenEntity token = activeToken();
        Otp otp = otp(token, pin, protectionTokenValue, counter(token, System.currentTimeMillis()));
        // Stored only after otp returns, so a call that throws leaves the previously remembered
        // protection token in place.
        protectionToken = protectionTokenValue;
        return otp;
    }

    /** The code of the interval after the current one. */
    @Override
    public Otp getNextOtp(byte[] pin) throws MfaException {
        TokenEntity token = activeToken();
        // With interval 30 at 95 s, the current counter is 3, so this code uses counter 4 and is
        // valid until (4+1)*30*1000 = 150000 ms.
        return otp(token, pin, protectionToken, counter(token, System.currentTimeMillis()) + 1);
    }

    @Override
    public void disableToken() throws TokenNotFoundException {
        // Uses token() rather than activeToken(), so disabling a token that is already disabled
        // just writes it again.
        TokenEntity token = token();
        token.disabled = 1;
        storage.database.tokenDao().update(token);
    }

    @Override
    public TransactionSignature getSignature(byte[] transactionData, byte[] pin)
            throws TokenNotFoundException, InvalidParameterException, TransactionSigningException,
            InvalidPinException, DecryptFailException, InvalidTxDataLengthException, InvalidPinLengthException,
            EncryptFailException, CryptoException, DisabledTokenException {
        // Length is checked before any token lookup, so null, empty or oversized data fails even
        // when the token does not exist.
        if (transactionData == null || transactionData.length == 0 || transactionData.length > MAX_DATA_LENGTH) {
            throw new InvalidTxDataLengthException("transaction data must be 1 to 4096 bytes", 2330);
        }
        TokenEntity token = activeToken();
        return sign(token, pin, counter(token, System.currentTimeMillis()), transactionData);
    }

    /**
     * Signs the transaction data and id of the payload, at its key time (epoch seconds) when it
     * names one.
     */
    @Override
    public TransactionSignature getSignatureForTransactionDataPayload(byte[] transactionDataPayload, byte[] pin)
            throws TokenNotFoundException, InvalidTdpLengthException, InvalidParameterException,
            TransactionSigningException, InvalidPinLengthException, InvalidPinException, DecryptFailException,
            EncryptFailException, InvalidTokenOperationException, CryptoException, DisabledTokenException {
        // Parsing comes first and already checks the payload's serial number against this token.
        HashMap<String, byte[]> fields = getDataFromTransactionDataPayload(transactionDataPayload);
        TokenEntity token = activeToken();
        long counter = counter(token, System.currentTimeMillis());
        byte[] keyTime = fields.get(TransactionSignature.TDP_KEYTIME);
        if (keyTime != null) {
            try {
                // The key time is in seconds and divides straight by the interval: with interval
                // 30, "95" gives counter 3.
                counter = Long.parseLong(new String(keyTime, StandardCharsets.UTF_8)) / token.interval;
            } catch (NumberFormatException e) {
                throw new InvalidParameterException("key time is not a number", 2332);
            }
        }
        byte[] data = fields.get(TransactionSignature.TDP_TRANSACTIONDATA);
        byte[] id = fields.get(TransactionSignature.TDP_TRANSACTIONID);
        // The id bytes follow the data bytes with no separator, so data "ab" with id "7" signs
        // "ab7"; data is never null here because payloads without it were rejected.
        byte[] message = id == null ? data : ByteBuffer.allocate(data.length + id.length).put(data).put(id).array();
        return sign(token, pin, counter, message);
    }

    /**
     * Reads a transaction data payload: a JSON object whose string values are keyed by the
     * TransactionSignature.TDP_* names. It must carry the transaction data, and a serial number,
     * when it has one, must be this token's.
     */
    @Override
    public HashMap<String, byte[]> getDataFromTransactionDataPayload(byte[] transactionDataPayload)
            throws InvalidTokenOperationException, InvalidParameterException, InvalidTdpLengthException,
            TokenNotFoundException {
        // The same 1 to 4096 byte range as raw transaction data, checked on the undecoded bytes.
        if (transactionDataPayload == null || transactionDataPayload.length == 0
                || transactionDataPayload.length > MAX_DATA_LENGTH) {
            throw new InvalidTdpLengthException("payload must be 1 to 4096 bytes", 2331);
        }
        HashMap<String, byte[]> fields = new HashMap<>();
        try {
            // Text that is not a JSON object, or a value that getString cannot read, ends in
            // InvalidParameterException.
            JSONObject json = new JSONObject(new String(transactionDataPayload, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys other than the TDP_* names are kept as well and returned to the caller.
                fields.put(key, json.getString(key).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new InvalidParameterException("payload is not a JSON object", 2332);
        }
        if (fields.get(TransactionSignature.TDP_TRANSACTIONDATA) == null) {
            throw new InvalidParameterException("payload has no transaction data", 2332);
        }
        byte[] serial = fields.get(TransactionSignature.TDP_SERIALNUMBER);
        // A payload without a serial number is accepted for any token; checking one reads the
        // token row, so a missing token throws TokenNotFoundException here.
        if (serial != null && !new String(serial, StandardCharsets.UTF_8).equals(token().serialNumber)) {
            throw new InvalidTokenOperationException("payload is for another token", 2334);
        }
        return fields;
    }

    /** @return The token's metadata, or null when its row is gone. */
    @Override
    public TokenMetadata getTokenMetadata() {
        // Reads the row directly instead of through token(), so a missing token yields null rather
        // than an exception.
        TokenEntity token = storage.database.tokenDao().getById(tokenId);
        if (token == null) {
            return null;
        }
        // pinType and disabled are reduced to booleans: any nonzero value counts as true.
        return new TokenMetadata(token.serialNumber, token.nickname, token.expirationDate, token.length,
                token.interval, token.pinType != 0, token.disabled != 0);
    }

    /** Encrypts the seed with the protection key, unless it is protected already. */
    public void protect(byte[] pinKey) throws MfaException {
        AuthenticatorEntity authenticator = authenticator();
        // Already protected means the stored seed is already ciphertext, so encrypting it again is
        // skipped and pinKey goes unused.
        if (authenticator.pinProtected != 0) {
            return;
        }
        TokenEntity token = token();
        byte[] seed = token.rootSeed;
        token.rootSeed = PinCrypto.encrypt(pinKey, seed);
        // Wipes the plaintext array that came from the entity, after the ciphertext has replaced
        // it in token.rootSeed.
        Arrays.fill(seed, (byte) 0);
        authenticator.pinProtected = 1;
        // Seed and flag are written in one transaction, so the flag and the form of the stored
        // seed change together or not at all.
        save(token, authenticator);
    }

    /** Decrypts the seed with the protection key, unless it is unprotected already. */
    public void unprotect(byte[] pinKey) throws MfaException {
        AuthenticatorEntity authenticator = authenticator();
        if (authenticator.pinProtected == 0) {
            return;
        }
        TokenEntity token = token();
        // If decryption throws, nothing is saved and both rows stay as they were.
        token.rootSeed = PinCrypto.decrypt(pinKey, token.rootSeed);
        authenticator.pinProtected = 0;
        save(token, authenticator);
    }

    /** Moves a protected seed from the old protection key to the new one. */
    public void updatePin(byte[] oldKey, byte[] newKey) throws MfaException {
        AuthenticatorEntity authenticator = authenticator();
        if (authenticator.pinProtected == 0) {
            return;
        }
        TokenEntity token = token();
        // The seed is decrypted with the old key and encrypted with the new one; a failure in
        // either step throws before save, leaving the old ciphertext stored.
        byte[] seed = PinCrypto.decrypt(oldKey, token.rootSeed);
        token.rootSeed = PinCrypto.encrypt(newKey, seed);
        Arrays.fill(seed, (byte) 0);
        // The authenticator is unchanged here but is written in the same transaction as the token.
        save(token, authenticator);
    }

    private Otp otp(TokenEntity token, byte[] pin, OtpAuthProtectionToken protection, long counter) throws MfaException {
        // expirationDate is compared in epoch milliseconds with the current time; 0 or a negative
        // value means the token never expires.
        if (token.expirationDate > 0 && token.expirationDate < System.currentTimeMillis()) {
            throw new ExpiredTokenException("token expired", 2322);
        }
        // Checked before the seed is fetched, so a missing PIN fails without touching the
        // protection key.
        if (token.pinType != 0 && (pin == null || pin.length == 0)) {
            throw new PinRequiredException("token needs its pin", 2323);
        }
        // The seed is zeroed in finally, whether the HMAC succeeds or throws.
        byte[] seed = seed(protection);
        try {
            byte[] code = hmac(token.algorithm, seed, message(token, pin, counter));
            // Codes are truncated to token.length and expire at the end of their time step; for
            // example, counter 3 with interval 30 expires at 120000 ms.
            return new Otp(SignatureFormatter.toShortString(code, token.length),
                    (counter + 1) * token.interval * 1000L);
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    private TransactionSignature sign(TokenEntity token, byte[] pin, long counter, byte[] data)
            throws TransactionSigningException, InvalidPinException, InvalidPinLengthException,
            DecryptFailException, EncryptFailException, InvalidParameterException {
        // maxTxCount of 0 or less means no limit; with a maximum of 5, counts 0 to 4 may sign and
        // the sixth signature is refused.
        if (token.maxTxCount > 0 && token.signatureCount >= token.maxTxCount) {
            throw new TransactionSigningException("token has made its maximum number of signatures", 2333);
        }
        // Uses the protection token remembered from getOtp; no protection token is passed into
        // signing.
        byte[] seed = seed(protectionToken);
        byte[] key = PinCrypto.sha256(seed);
        Arrays.fill(seed, (byte) 0);
        byte[] message = message(token, pin, counter);
        // The signature is the key, then the counter-and-PIN message, then the data; with no PIN
        // and 10 data bytes it is key.length + 18 bytes.
        byte[] signed = ByteBuffer.allocate(key.length + message.length + data.length).put(key).put(message).put(data).array();
        Arrays.fill(key, (byte) 0);
        // The count and time are saved before returning; the count feeds the maxTxCount check on
        // the next signature.
        token.signatureCount++;
        token.lastTxTime = System.currentTimeMillis();
        storage.database.tokenDao().update(token);
        return new TransactionSignature(signed);
    }

    /** The counter, followed by the token PIN's digits when the token has a PIN. */
    private static byte[] message(TokenEntity token, byte[] pin, long counter)
            throws InvalidPinLengthException, InvalidPinException {
        // Without a PIN the message is just the 8-byte counter in ByteBuffer's default big-endian
        // order.
        if (token.pinType == 0) {
            return ByteBuffer.allocate(8).putLong(counter).array();
        }
        // The PIN must be 4 to 8 ASCII digits appended after the counter, so counter 3 with PIN
        // "1234" gives a 12-byte message.
        if (pin == null || pin.length < 4 || pin.length > 8) {
            throw new InvalidPinLengthException("token pin must be 4 to 8 digits", 2324);
        }
        for (byte b : pin) {
            if (b < '0' || b > '9') {
                throw new InvalidPinException("token pin must be digits", 2325);
            }
        }
        return ByteBuffer.allocate(8 + pin.length).putLong(counter).put(pin).array();
    }

    private byte[] seed(OtpAuthProtectionToken protection) throws DecryptFailException {
        // The flag read next decides whether these stored bytes are the plain seed or ciphertext.
        byte[] stored = storage.database.tokenDao().getById(tokenId).rootSeed;
        if (authenticator().pinProtected == 0) {
            // Returns a clone, so callers can zero their copy without wiping the loaded entity.
            return stored.clone();
        }
        // Reached when protected but no protection token is at hand, for example getNextOtp or
        // signing before any successful getOtp.
        if (protection == null) {
            throw new DecryptFailException("otp protection is locked", 2405);
        }
        return PinCrypto.decrypt(protection.getValue(), stored);
    }

    private static byte[] hmac(int algorithm, byte[] seed, byte[] message) throws CryptoException {
        try {
            Mac mac = Mac.getInstance(ALGORITHMS[algorithm]);
            mac.init(new SecretKeySpec(seed, ALGORITHMS[algorithm]));
            return mac.doFinal(message);
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.error(TAG, "hmac", e);
            throw new CryptoException("otp computation failed", 2326);
        }
    }

    private static long counter(TokenEntity token, long timeMillis) {
        // Integer division rounds down: 95000 ms with interval 30 gives 95 / 30 = 3.
        return timeMillis / 1000L / token.interval;
    }

    private TokenEntity token() throws TokenNotFoundException {
        TokenEntity token = storage.database.tokenDao().getById(tokenId);
        if (token == null) {
            throw new TokenNotFoundException("token " + tokenId + " not found", 2320);
        }
        return token;
    }

    /**
     * Every code and signature call goes through here; only disableToken, the payload serial check
     * and the protection methods use token() without the disabled check.
     */
    private TokenEntity activeToken() throws TokenNotFoundException, DisabledTokenException {
        TokenEntity token = token();
        if (token.disabled != 0) {
            throw new DisabledTokenException("token is disabled", 2321);
        }
        return token;
    }

    private AuthenticatorEntity authenticator() {
        return storage.database.authenticatorDao().getById(authenticatorId);
    }

    private void save(TokenEntity token, AuthenticatorEntity authenticator) {
        MfaDatabasePlain database = storage.database;
        // Both updates commit together, or endTransaction rolls both back when either throws.
        database.beginTransaction();
        try {
            database.tokenDao().update(token);
            database.authenticatorDao().update(authenticator);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
