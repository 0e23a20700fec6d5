package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import androidx.biometric.BiometricPrompt;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.MfaException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys of OTP protection. The PIN gives a key (PBKDF2) that encrypts the OTP seeds; a hash of that
 * key checks the PIN, and a copy of it, wrapped with the storage key, lets a biometric prompt or a
 * reapply unlock the seeds without the PIN. The storage and prompt keys live in the crypto_key
 * table (this build has no hardware key store).
 */
public class PinCrypto {
    private static final String TAG = "com.rsa.mfasecuridlib.internal.PinCrypto";
    /** crypto_key types. */
    private static final int STORAGE_KEY = 1;
    public static final int PROMPT_KEY = 2;
    private static final int PIN_SALT = 3;
    private static final int PIN_VERIFIER = 4;
    private static final int WRAPPED_PIN_KEY = 5;
    private static final byte[] PROMPT_CHECK = "otp-protection".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AuthStorage storage;

    public PinCrypto(Context context, AuthStorage storage) {
        this.storage = storage;
    }

    /** Stores what checks the PIN and the wrapped key derived from it, replacing a previous PIN. */
    public void setPin(byte[] pin) throws MfaException {
        byte[] salt = random(16);
        byte[] pinKey = pbkdf2(pin, salt);
        try {
            put(PIN_SALT, salt);
            put(PIN_VERIFIER, sha256(pinKey));
            put(WRAPPED_PIN_KEY, encrypt(cryptoKey(STORAGE_KEY).getEncoded(), pinKey));
        } finally {
            Arrays.fill(pinKey, (byte) 0);
        }
    }

    public void clearPin() {
        storage.database.cryptoKeyDao().deleteByType(PIN_SALT);
        storage.database.cryptoKeyDao().deleteByType(PIN_VERIFIER);
        storage.database.cryptoKeyDao().deleteByType(WRAPPED_PIN_KEY);
    }

    /** @throws DecryptFailException when no PIN is set or the PIN is not the one set. */
    public byte[] derivePinKey(byte[] pin) throws DecryptFailException {
        byte[] salt = get(PIN_SALT);
        byte[] verifier = get(PIN_VERIFIER);
        if (salt == null || verifier == null || pin == null) {
            throw new DecryptFailException("no pin is set", 2404);
        }
        byte[] pinKey = pbkdf2(pin, salt);
        if (!MessageDigest.isEqual(sha256(pinKey), verifier)) {
            Arrays.fill(pinKey, (byte) 0);
            Logger.error(TAG, "derivePinKey", "pin does not match");
            throw new DecryptFailException("wrong pin", 2404);
        }
        return pinKey;
    }

    /** The key of the given type (1 = AES storage key, 2 = HmacSHA256 prompt key), made on first use. */
    public Key cryptoKey(int type) throws MfaException {
        byte[] value = get(type);
        if (value == null) {
            value = random(32);
            put(type, value);
        }
        return new SecretKeySpec(value, type == PROMPT_KEY ? "HmacSHA256" : "AES");
    }

    /** Checks that the CryptoObject is the one {@code getCryptoObject} made and the prompt unlocked. */
    public void authenticate(BiometricPrompt.CryptoObject cryptoObject) throws MfaException {
        Mac mac = cryptoObject == null ? null : cryptoObject.getMac();
        try {
            if (mac != null) {
                Mac expected = Mac.getInstance("HmacSHA256");
                expected.init(cryptoKey(PROMPT_KEY));
                if (MessageDigest.isEqual(mac.doFinal(PROMPT_CHECK), expected.doFinal(PROMPT_CHECK))) {
                    return;
                }
            }
        } catch (GeneralSecurityException | IllegalStateException e) {
            Logger.error(TAG, "authenticate", e);
        }
        throw new DecryptFailException("crypto object is not authenticated", 2401);
    }

    /** @return The key of the PIN that is set, read without the PIN. */
    public byte[] retrieveKey() throws MfaException {
        byte[] wrapped = get(WRAPPED_PIN_KEY);
        if (wrapped == null) {
            throw new DecryptFailException("no pin is set", 2404);
        }
        return decrypt(cryptoKey(STORAGE_KEY).getEncoded(), wrapped);
    }

    /** AES-GCM: a random 12-byte nonce followed by the ciphertext and tag. */
    public static byte[] encrypt(byte[] key, byte[] data) throws EncryptFailException {
        try {
            byte[] iv = random(12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new EncryptFailException(e.getMessage(), 2411);
        }
    }

    /** @throws DecryptFailException when the key is not the one that encrypted the data. */
    public static byte[] decrypt(byte[] key, byte[] data) throws DecryptFailException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new DecryptFailException("decryption failed", 2410);
        }
    }

    static byte[] pbkdf2(byte[] secret, byte[] salt) {
        char[] chars = new String(secret, StandardCharsets.UTF_8).toCharArray();
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(new PBEKeySpec(chars, salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private byte[] get(int type) {
        CryptoKeyEntity entity = storage.database.cryptoKeyDao().findByType(type);
        return entity == null || entity.value == null ? null : Base64.getDecoder().decode(entity.value);
    }

    private void put(int type, byte[] value) {
        storage.database.cryptoKeyDao().deleteByType(type);
        CryptoKeyEntity entity = new CryptoKeyEntity();
        entity.type = type;
        entity.value = Base64.getEncoder().encodeToString(value);
        storage.database.cryptoKeyDao().insert(entity);
    }
}
