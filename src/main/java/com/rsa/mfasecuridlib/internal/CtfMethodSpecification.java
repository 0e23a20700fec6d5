package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.exception.CtfPasswordIncorrectException;
import com.rsa.mfasecuridlib.exception.CtfTypoChecksumException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidCtfFormatException;
import com.rsa.mfasecuridlib.exception.InvalidPasswordException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;

/**
 * A token given as CTF text: a {@code mfatoken://ctf?ctfData=...} link or the bare data. The data
 * is Base64url (no padding) of: version byte 1, flags byte (bit 0 = password protected), the
 * token fields, and a CRC32 of all that before it, so a mistyped code is told from a wrong
 * password. Protected fields are a 16-byte salt and the AES-GCM sealing (nonce first) under
 * PBKDF2WithHmacSHA256(password, salt, 10000). The fields, in java.io.DataOutput form: serial
 * (UTF), nickname (UTF), seed (short length + bytes), interval (int, seconds), digits (byte),
 * algorithm (byte), pin type (byte), expiration (long, epoch ms, 0 = never), device binding id
 * (UTF, empty = any device).
 */
public class CtfMethodSpecification extends OtpAuthMethodSpecification implements TokenSource {
    private final String ctfFile;
    private final String password;

    public CtfMethodSpecification(String ctfFile, String password) {
        this.ctfFile = ctfFile;
        this.password = password;
    }

    @Override
    public TokenEntity readToken() throws MfaException {
        String data = ctfFile == null ? "" : ctfFile.trim();
        try {
            URI uri = new URI(data);
            if (CtfUriValidator.isCtfUri(uri)) {
                if (!CtfUriValidator.isCtfQuery(uri.getQuery())) {
                    throw new InvalidCtfFormatException("link has no token data", 2301);
                }
                data = CtfUriValidator.parameter(uri.getQuery(), "ctfData");
            }
        } catch (URISyntaxException e) {
            // Not a link: the text is the data itself.
        }
        byte[] raw;
        try {
            raw = Base64.getUrlDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new InvalidCtfFormatException("token data is not Base64url", 2301);
        }
        if (raw.length < 7) {
            throw new InvalidCtfFormatException("token data is too short", 2301);
        }
        CRC32 crc = new CRC32();
        crc.update(raw, 0, raw.length - 4);
        if ((int) crc.getValue() != ByteBuffer.wrap(raw, raw.length - 4, 4).getInt()) {
            throw new CtfTypoChecksumException("token data checksum does not match", 2303);
        }
        if (raw[0] != 1) {
            throw new UnsupportedTokenFormatException("token data version " + raw[0], 2308);
        }
        byte[] fields = Arrays.copyOfRange(raw, 2, raw.length - 4);
        if ((raw[1] & 1) != 0) {
            fields = open(fields);
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(fields))) {
            String serial = in.readUTF();
            String nickname = in.readUTF();
            byte[] seed = new byte[in.readUnsignedShort()];
            in.readFully(seed);
            return TokenSource.newToken(serial, nickname.isEmpty() ? null : nickname, seed, in.readInt(),
                    in.readByte(), in.readByte(), in.readByte(), in.readLong(), in.readUTF());
        } catch (IOException e) {
            throw new InvalidCtfFormatException("token fields are incomplete", 2301);
        }
    }

    private byte[] open(byte[] sealed) throws MfaException {
        if (password == null || password.isEmpty()) {
            throw new InvalidPasswordException("token data needs its password", 2305);
        }
        if (sealed.length < 16 + 12 + 16) {
            throw new InvalidCtfFormatException("token data is too short", 2301);
        }
        byte[] key = PinCrypto.pbkdf2(password.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                Arrays.copyOf(sealed, 16));
        try {
            return PinCrypto.decrypt(key, Arrays.copyOfRange(sealed, 16, sealed.length));
        } catch (DecryptFailException e) {
            throw new CtfPasswordIncorrectException("wrong password", 2302);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }
}
