package com.rsa.mfasecuridlib.authenticator.method;

import android.content.Context;

import com.rsa.mfasecuridlib.MfaSecurID;
import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.DisabledTokenException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidLengthException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.InvalidPinException;
import com.rsa.mfasecuridlib.exception.InvalidPinLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTdpLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTokenOperationException;
import com.rsa.mfasecuridlib.exception.InvalidTxDataLengthException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.exception.TransactionSigningException;
import com.rsa.mfasecuridlib.internal.AuthStorage;
import com.rsa.mfasecuridlib.internal.BindingIdGenerator;
import com.rsa.mfasecuridlib.internal.CtfUriValidator;
import com.rsa.mfasecuridlib.internal.SecureBytesWiper;
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;
import com.rsa.mfasecuridlib.model.token.Otp;
import com.rsa.mfasecuridlib.model.token.TokenMetadata;
import com.rsa.mfasecuridlib.model.token.TransactionSignature;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * This class is an abstract class to model an OTP authentication method.
 * It has methods to retrieve OTP from a protection token, get signature for transaction data
 * and disable the associated protection token.
 */
abstract public class OtpAuthMethod extends AuthMethod {

    /**
     * Gets the next one-time password.
     * @param pin The pin specified by user
     * @return The next OTP
     */
    abstract public Otp getNextOtp(byte[] pin) throws MfaException;

    /**
     * Gets one-time password for the given protection token.
     * @param protectionTokenValue The protection token.
     * @param pin The pin specified by user
     * @return The generated OTP
     */
    abstract public Otp getOtp(byte[] pin, OtpAuthProtectionToken protectionTokenValue)
            throws MfaException;

    /**
     * Disables the protection token for the OtpAuthMethod instance.
     */
    abstract public void disableToken() throws InvalidParameterException, CryptoInitializationException, EncryptFailException,
            DecryptFailException, TokenNotFoundException;

    /**
     * Generates a signature for the provided transaction data.
     * @param pin The pin specified by user
     * @param transactionData The string byte array that contains the transaction data to sign. See {@link String#getBytes()}
     *                        for an appropriate method to convert a string into a byte array.
     * @return The transaction signature
     */
    abstract public TransactionSignature getSignature(byte[] transactionData, byte[] pin)
            throws TokenNotFoundException, InvalidParameterException, TransactionSigningException,
            InvalidPinException, DecryptFailException, CryptoInitializationException, InvalidTxDataLengthException,
            InvalidPinLengthException, EncryptFailException, CryptoException,
            InvalidLengthException, DisabledTokenException;

    /**
     * Generates a signature for the provided transaction data payload.
     * @param transactionDataPayload transaction data payload to sign.
     * @param pin user pin
     * @return The signature
     * @throws CryptoInitializationException Thrown if an error occurred during the encryption or decryption initialization process.
     * @throws InvalidParameterException Thrown if the tdp parameter is invalid.
     * @throws EncryptFailException Thrown if a problem occurred during encryption.
     * @throws DecryptFailException Thrown if a problem occurred during decryption.
     * @throws CryptoException Thrown if a cryptographic operation failed.
     * @throws TokenNotFoundException Thrown if token was not found.
     * @throws InvalidPinLengthException Thrown if PIN length is invalid.
     * @throws InvalidPinException Thrown if PIN is invalid.
     * @throws TransactionSigningException Thrown if an error occurred during the signing process.
     * @throws InvalidTdpLengthException Thrown if TDP length is invalid.
     * @throws InvalidTokenOperationException Thrown if an invalid token operation occurs.
     * @throws InvalidLengthException Thrown if length is invalid.
     */
    abstract public TransactionSignature getSignatureForTransactionDataPayload(byte[] transactionDataPayload, byte[] pin)
            throws TokenNotFoundException, InvalidTdpLengthException, InvalidParameterException,
            TransactionSigningException, InvalidPinLengthException, InvalidPinException, CryptoInitializationException,
            DecryptFailException, EncryptFailException, InvalidTokenOperationException,
            InvalidLengthException, CryptoException, DisabledTokenException;

    /**
     * Convert a transaction data payload into a map of transaction data fields.
     * @return A set of transaction data field names and their corresponding values.
     * @param transactionDataPayload tdp
     * @throws InvalidTokenOperationException Thrown if an invalid token operation occurs.
     * @throws CryptoInitializationException Thrown if an error occurred during the encryption or decryption initialization process.
     * @throws InvalidParameterException Thrown if the tdp parameter is invalid.
     * @throws TransactionSigningException Thrown if an error occurred during the signing process.
     * @throws EncryptFailException Thrown if a problem occurred during encryption.
     * @throws DecryptFailException Thrown if a problem occurred during decryption.
     * @throws TokenNotFoundException Thrown if token was not found.
     * @throws InvalidTdpLengthException Thrown if TDP length is invalid.
     * @throws CryptoException Thrown if a cryptographic operation failed.
     */
    abstract public HashMap<String, byte[]> getDataFromTransactionDataPayload(byte[] transactionDataPayload)
            throws InvalidTokenOperationException, CryptoInitializationException, InvalidParameterException,
            TransactionSigningException, EncryptFailException, DecryptFailException,
            InvalidTdpLengthException, TokenNotFoundException, CryptoException, InvalidLengthException,
            DisabledTokenException;

    /**
     * Gets the metadata of the protection token associated with this OTP authentication method.
     * @return The metadata for this protection token.
     */
    abstract public TokenMetadata getTokenMetadata();
    /**
     * Returns the binding identifier of the MFA SDK.
     * @param context The application context.
     * @return The binding ID.
     */
    public static String getBindingId(Context context) {

        // The SDK instance is requested only for its setup side effect. Because an MfaException is
        // swallowed, a binding ID is still read from storage even when SDK setup fails.
        try {
            MfaSecurID.getInstance(context);
        } catch (MfaException e) {
            // Only initializes the SDK; a failure here is ignored.
        }

        // A new generator and a new SecureBytesWiper are built on every call; this class caches
        // nothing between calls.
        AuthStorage storageProvider = AuthStorage.getInstance(context);
        BindingIdGenerator bindingIdGenerator = new BindingIdGenerator(storageProvider,
                new SecureBytesWiper());

        // initialize runs before getBindingId so that the generator has the context before it is
        // asked for an ID. Keep this order.
        bindingIdGenerator.initialize(context);

        return bindingIdGenerator.getBindingId();
    }

    /**
     * Checks if the format of the supplied Credential Transfer File (CTF) is valid.
     * @param ctfFileContent Credential Transfer File (CTF) content to check validity.
     * @return True if format of CTF content is valid, False otherwise
     */
    public static boolean isValidCtfFormat(String ctfFileContent) {
        // Starts true and is cleared by any failed check. Bad or unparsable input yields false; a
        // URISyntaxException is never passed to the caller.
        boolean bIsValidCtfFormat = true;

        try {
            // Null is mapped to an empty string. A null input then goes through the same checks as
            // any other string, instead of making the URI constructor throw NullPointerException.
            if (ctfFileContent == null) {
                ctfFileContent = "";
            }
            URI ctfUri = new URI(ctfFileContent);

            // The query is examined only when the URI check passes. getQuery returns the decoded
            // query, or null when there is none, so isCtfQuery can receive null.
            if (!CtfUriValidator.isCtfUri(ctfUri)) {
                bIsValidCtfFormat = false;
            }
            else if (!CtfUriValidator.isCtfQuery(ctfUri.getQuery())) {
                bIsValidCtfFormat = false;
            }
        } catch (URISyntaxException exp) {
            // Any syntax error in the content means the format is invalid.
            bIsValidCtfFormat = false;
        }

        return bIsValidCtfFormat;
    }

    /**
     * Checks if the format of the supplied Cloud Token Key Injection Protocol (CTKIP) is valid.
     * @param ctkipFileContent Cloud Token Key Injection Protocol (CTKIP) format file content to check validity.
     * @return True if format of CTKIP file content is valid, False otherwise
     */
    public static boolean isValidCtkipFormat(String ctkipFileContent) {
        // Same flow as isValidCtfFormat, but using the CTKIP checks. Invalid input returns false
        // rather than throwing.
        boolean bIsValidCtkipFormat = true;

        try {
            // Null is mapped to an empty string so that the URI constructor never throws
            // NullPointerException.
            if (ctkipFileContent == null) {
                ctkipFileContent = "";
            }
            URI ctkipUri = new URI(ctkipFileContent);

            if (!CtfUriValidator.isCtkipUri(ctkipUri)) {
                bIsValidCtkipFormat = false;
            }
            else if (!CtfUriValidator.isCtkipQuery(ctkipUri.getQuery())) {
                bIsValidCtkipFormat = false;
            }
        } catch (URISyntaxException exp) {
            bIsValidCtkipFormat = false;
        }

        return bIsValidCtkipFormat;
    }
}
