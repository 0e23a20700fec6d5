/*
 * Builds CTF links in the byte layout the import reads, imports them, runs raw SQL on the SDK's
 * database and resets the SDK between tests. ctf serializes the token fields, optionally encrypts
 * them under a password, and appends a CRC32. It then Base64-encodes the result into a link, which
 * add hands to the import together with the password.
 */
package com.rsa.mfasecuridlib;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.request.AuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Test data: CTF links as a token issuer writes them, and rows the server would store. */
public final class SdkFixture {
    /**
     * Twenty ASCII digits, the seed whose counter-0 and counter-1 codes MfaSecurIDTest checks.
     */
    public static final byte[] RFC_SEED = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Closes the SDK's database, so the next test opens its own. */
    public static void reset() {
        // Nulling both the database and the singleton makes the next getInstance build a new SDK
        // and reopen the database from storage.
        if (MfaDatabasePlain.instance != null) {
            MfaDatabasePlain.instance.close();
            MfaDatabasePlain.instance = null;
        }
        MfaSecurID.instance = null;
    }

    /**
     * Needs an open database: after reset, MfaDatabasePlain.instance stays null until getInstance
     * runs again, so callers create the SDK first.
     */
    static void sql(String... statements) {
        for (String statement : statements) {
            MfaDatabasePlain.instance.getOpenHelper().getWritableDatabase().execSQL(statement);
        }
    }

    public static MfaAuthenticator add(String ctf, String password) throws Exception {
        return MfaSecurID.getInstance(context()).addAuthenticator(
                new AuthenticatorRequest(OtpAuthMethodSpecification.createFromCtf(ctf, password)));
    }

    public static String ctf(String serial, byte[] seed, int interval, int digits, int pinType, long expires,
                      String binding, String password) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF writes a 2-byte length before the modified UTF-8 bytes, so serial "100" takes 5
        // bytes. The seed gets a 2-byte length, and the interval, digits, a byte 1, the PIN type,
        // the expiry and the binding follow in fixed order.
        out.writeUTF(serial);
        out.writeUTF("Token " + serial);
        out.writeShort(seed.length);
        out.write(seed);
        out.writeInt(interval);
        out.writeByte(digits);
        out.writeByte(1);
        out.writeByte(pinType);
        out.writeLong(expires);
        out.writeUTF(binding);
        byte[] fields = bytes.toByteArray();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The envelope starts with a byte 1 and then a byte saying whether the fields are
        // encrypted.
        data.write(1);
        data.write(password == null ? 0 : 1);
        if (password != null) {
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(salt);
            // The key comes from PBKDF2 with HMAC-SHA256 over the password and a random salt, at
            // 10 000 iterations and 256 bits. AES-GCM with a 128-bit tag then adds 16 bytes to the
            // fields.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // Salt and IV precede the ciphertext, giving a reader what it needs to derive the same
            // key and decrypt.
            data.write(salt);
            data.write(iv);
            fields = cipher.doFinal(fields);
        }
        data.write(fields);
        CRC32 crc = new CRC32();
        // The CRC32 covers every byte written so far and is appended as 4 big-endian bytes. An
        // unencrypted envelope is thus 2 + fields + 4 bytes, and URL-safe Base64 without padding
        // turns each 3 bytes into 4 characters.
        crc.update(data.toByteArray());
        data.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        return "mfatoken://ctf?ctfData=" + Base64.getUrlEncoder().withoutPadding().encodeToString(data.toByteArray());
    }

    private SdkFixture() {
    }
}
