/*
 * Tests token management through the SDK singleton: importing CTF links and token files,
 * persistence across a reset and a schema migration, code generation, signatures, disabling,
 * renaming and deleting. Tokens are built by SdkFixture.ctf and imported by SdkFixture.add. Every
 * test ends with SdkFixture.reset, so the next getInstance opens the database again. The otp
 * helper pulls the OTP method out of an authenticator for metadata and code checks.
 */
package com.rsa.mfasecuridlib;

import static com.rsa.mfasecuridlib.SdkFixture.RFC_SEED;
import static com.rsa.mfasecuridlib.SdkFixture.add;
import static com.rsa.mfasecuridlib.SdkFixture.context;
import static com.rsa.mfasecuridlib.SdkFixture.ctf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.request.AuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.PushAuthMethodSpecification;
import com.rsa.mfasecuridlib.exception.CtfExpiredDeathDateException;
import com.rsa.mfasecuridlib.exception.CtfPasswordIncorrectException;
import com.rsa.mfasecuridlib.exception.CtfTypoChecksumException;
import com.rsa.mfasecuridlib.exception.DisabledTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidPasswordException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.PinRequiredException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.XmlParseException;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.token.Otp;
import com.rsa.mfasecuridlib.model.token.TransactionSignature;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MfaSecurIDTest {
    @After
    public void tearDown() {
        SdkFixture.reset();
    }

    private static OtpAuthMethod otp(MfaAuthenticator authenticator) {
        return authenticator.getAuthMethod(OtpAuthMethod.class);
    }

    @Test
    public void importedTokenIsListedAndKeptAcrossRestart() throws Exception {
        // The same password encrypts the link's fields and is passed to the import.
        add(ctf("000111", RFC_SEED, 60, 8, 0, 0, "", "secret"), "secret");
        // reset drops the open database and the singleton, so the listing below is read back from
        // storage, not from memory.
        SdkFixture.reset();

        List<MfaAuthenticator> authenticators = MfaSecurID.getInstance(context()).getAuthenticators();
        assertEquals(1, authenticators.size());
        assertEquals("000111", otp(authenticators.get(0)).getTokenMetadata().getSerialNumber());
        // The nickname comes from the "Token " prefix that SdkFixture.ctf writes before the
        // serial.
        assertEquals("Token 000111", otp(authenticators.get(0)).getTokenMetadata().getNickname());
    }

    @Test
    public void version10DatabaseMigratesAndKeepsItsTokens() throws Exception {
        add(ctf("000999", RFC_SEED, 60, 8, 0, 0, "", null), null);
        SdkFixture.reset();
        // The database file is opened directly, bypassing the SDK, and turned back into an older
        // schema: server loses its rp_url column and the version is set to 10.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context().getDatabasePath("mfasecurid").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("ALTER TABLE server DROP COLUMN rp_url");
        old.setVersion(10);
        old.close();

        // Reopening through the SDK must migrate from version 10. The query below fails unless
        // rp_url was restored, and server holds no rows, so the count is 0.
        assertEquals(1, MfaSecurID.getInstance(context()).getAuthenticators().size());
        try (Cursor cursor = MfaDatabasePlain.instance.getOpenHelper().getReadableDatabase().query("SELECT rp_url FROM server")) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void importRejectsBadTokenData() throws Exception {
        String link = ctf("000222", RFC_SEED, 60, 8, 0, 0, "", "secret");
        // A wrong password and a missing password on an encrypted link fail with different
        // exceptions.
        assertThrows(CtfPasswordIncorrectException.class, () -> add(link, "wrong"));
        assertThrows(InvalidPasswordException.class, () -> add(link, null));
        char last = link.charAt(link.length() - 8);
        // The character eight from the end is swapped for 'A', or for 'B' when it already is 'A',
        // so the link always changes while its length stays the same. The decoded bytes then no
        // longer match the appended CRC32, which the import reports as a typo checksum error.
        String typo = link.substring(0, link.length() - 8) + (last == 'A' ? 'B' : 'A') + link.substring(link.length() - 7);
        assertThrows(CtfTypoChecksumException.class, () -> add(typo, "secret"));
        // An expiry of 1000 lies in the past whether read as seconds or milliseconds since the
        // epoch.
        assertThrows(CtfExpiredDeathDateException.class, () -> add(ctf("000333", RFC_SEED, 60, 8, 0, 1000L, "", null), null));
        // A binding that differs from this device's binding id is refused;
        // tokenBoundToThisDeviceImports shows the matching one is accepted.
        assertThrows(InvalidDeviceBindingException.class,
                () -> add(ctf("000444", RFC_SEED, 60, 8, 0, 0, "00112233445566778899", null), null));
        // Adding a push authenticator here fails with status SERVER_NOT_AVAILABLE.
        MfaException server = assertThrows(MfaException.class, () -> MfaSecurID.getInstance(context())
                .addAuthenticator(new AuthenticatorRequest(new PushAuthMethodSpecification("push"))));
        assertEquals(MfaStatus.SERVER_NOT_AVAILABLE, server.getStatus());

        add(link, "secret");
        // Importing the same link a second time fails and leaves one authenticator;
        // renameAndDelete shows that the serial can be imported again once its token is deleted.
        assertThrows(TokenImportFailureException.class, () -> add(link, "secret"));
        assertEquals(1, MfaSecurID.getInstance(context()).getAuthenticators().size());
    }

    @Test
    public void tokenBoundToThisDeviceImports() throws Exception {
        add(ctf("000555", RFC_SEED, 60, 8, 0, 0, OtpAuthMethod.getBindingId(context()), null), null);
        assertEquals(1, MfaSecurID.getInstance(context()).getAuthenticators().size());
    }

    @Test
    public void stdidFileAndSeedImport() throws Exception {
        MfaSecurID sdk = MfaSecurID.getInstance(context());
        // The token file carries serial, nickname, digit count and a Base64 seed as attributes,
        // and the imported metadata takes its length 6 and its nickname from them.
        String file = "<tokenFile><token serial=\"777\" nickname=\"Lab\" digits=\"6\" seed=\""
                + Base64.getEncoder().encodeToString(RFC_SEED) + "\"/></tokenFile>";
        MfaAuthenticator fromFile = sdk.addAuthenticator(new AuthenticatorRequest(
                OtpAuthMethodSpecification.createFromStdid(file, "https://127.0.0.1/")));
        assertEquals(6, otp(fromFile).getTokenMetadata().getOtpLength());
        assertEquals("Lab", otp(fromFile).getTokenMetadata().getNickname());

        // From raw seed bytes alone, the import produces a 12-character serial and 8-digit codes.
        MfaAuthenticator fromSeed = sdk.addAuthenticator(new AuthenticatorRequest(
                OtpAuthMethodSpecification.createFromStdid(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, "https://127.0.0.1/")));
        assertEquals(12, otp(fromSeed).getTokenMetadata().getSerialNumber().length());
        assertEquals(8, otp(fromSeed).getNextOtp(null).getCode().length());

        // A truncated token file fails at import with XmlParseException.
        assertThrows(XmlParseException.class, () -> sdk.addAuthenticator(new AuthenticatorRequest(
                OtpAuthMethodSpecification.createFromStdid("<tokenFile><token", "https://127.0.0.1/"))));
    }

    @Test
    public void codesFollowTheTimeStep() throws Exception {
        // An interval longer than the epoch's age keeps the counter at 0: RFC 4226 appendix D.
        OtpAuthMethod rfc = otp(add(ctf("100", RFC_SEED, Integer.MAX_VALUE, 6, 0, 0, "", null), null));
        // getOtp gives the counter-0 code, and getNextOtp the code for counter 1.
        assertEquals("755224", rfc.getOtp(null, null).getCode());
        assertEquals("287082", rfc.getNextOtp(null).getCode());

        OtpAuthMethod thirty = otp(add(ctf("200", RFC_SEED, 30, 8, 0, 0, "", null), null));
        Otp now = thirty.getOtp(null, null);
        Otp next = thirty.getNextOtp(null);
        assertEquals(8, now.getCode().length());
        // With a 30-second interval, the next code expires exactly one step (30 000 ms) after the
        // current one, and the current one expires within one step of now.
        assertEquals(now.getExpirationTime() + 30_000L, next.getExpirationTime());
        assertTrue(now.getExpirationTime() - System.currentTimeMillis() <= 30_000L);

        OtpAuthMethod withPin = otp(add(ctf("300", RFC_SEED, 30, 8, 1, 0, "", null), null));
        // A PIN type of 1 in the link makes the token demand a PIN, and the codes depend on it, so
        // two PINs give different codes.
        assertThrows(PinRequiredException.class, () -> withPin.getOtp(null, null));
        assertNotEquals(withPin.getOtp("1234".getBytes(StandardCharsets.US_ASCII), null).getCode(),
                withPin.getOtp("4321".getBytes(StandardCharsets.US_ASCII), null).getCode());
    }

    @Test
    public void transactionSignatureAndDisable() throws Exception {
        OtpAuthMethod method = otp(add(ctf("400", RFC_SEED, 60, 8, 0, 0, "", null), null));
        // The short signature is 8 characters and the long one 32 bytes.
        TransactionSignature signature = method.getSignature("pay 10 to bob".getBytes(StandardCharsets.UTF_8), null);
        assertEquals(8, signature.getShortSignature().length());
        assertEquals(32, signature.getLongSignature().length);
        byte[] payload = "{\"tdpSerialNumber\":\"400\",\"tdpTransactionData\":\"pay\",\"tdpKeytime\":\"60\"}"
                .getBytes(StandardCharsets.UTF_8);
        // The payload names the token's serial and a key time, and signing it twice gives the same
        // short signature.
        assertEquals(method.getSignatureForTransactionDataPayload(payload, null).getShortSignature(),
                method.getSignatureForTransactionDataPayload(payload, null).getShortSignature());

        // After disableToken, the metadata reports disabled and code generation throws
        // DisabledTokenException.
        method.disableToken();
        assertTrue(method.getTokenMetadata().isDisabled());
        assertThrows(DisabledTokenException.class, () -> method.getOtp(null, null));
    }

    @Test
    public void renameAndDelete() throws Exception {
        MfaSecurID sdk = MfaSecurID.getInstance(context());
        MfaAuthenticator first = add(ctf("500", RFC_SEED, 60, 8, 0, 0, "", null), null);
        MfaAuthenticator second = add(ctf("600", RFC_SEED, 60, 8, 0, 0, "", null), null);

        sdk.renameAuthenticator(first, "Work");
        sdk.deleteAuthenticator(second);

        List<MfaAuthenticator> left = sdk.getAuthenticators();
        assertEquals(1, left.size());
        // The survivor is matched by unique id, and its new nickname is read back from the fresh
        // listing.
        assertEquals(first.getUniqueId(), left.get(0).getUniqueId());
        assertEquals("Work", otp(left.get(0)).getTokenMetadata().getNickname());
        // Re-importing the deleted serial succeeds, unlike the duplicate import in
        // importRejectsBadTokenData, so deletion frees the serial.
        add(ctf("600", RFC_SEED, 60, 8, 0, 0, "", null), null);
    }
}
