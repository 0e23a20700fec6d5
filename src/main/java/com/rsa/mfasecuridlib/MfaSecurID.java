/*
 * Keeps one SDK object per application context and manages the OTP authenticators in the local
 * database. getAuthenticators wraps the stored authenticator rows in OtpAuthProtection objects.
 * addAuthenticator reads and checks every requested token first, then writes the authenticator,
 * token and method rows in one transaction. Renaming and deleting also each run in their own
 * transaction. Every method reaches the database through AuthStorage.getInstance on the stored
 * context.
 */
package com.rsa.mfasecuridlib;

import android.content.Context;

import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;
import com.rsa.mfasecuridlib.authenticator.request.AuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;
import com.rsa.mfasecuridlib.exception.CtfExpiredDeathDateException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.internal.AuthMethodEntity;
import com.rsa.mfasecuridlib.internal.AuthStorage;
import com.rsa.mfasecuridlib.internal.AuthenticatorEntity;
import com.rsa.mfasecuridlib.internal.BindingIdGenerator;
import com.rsa.mfasecuridlib.internal.CtfMethodSpecification;
import com.rsa.mfasecuridlib.internal.CtkipClient;
import com.rsa.mfasecuridlib.internal.CtkipMethodSpecification;
import com.rsa.mfasecuridlib.internal.ExceptionFactory;
import com.rsa.mfasecuridlib.internal.Logger;
import com.rsa.mfasecuridlib.internal.OtpAuthMethodImpl;
import com.rsa.mfasecuridlib.internal.OtpAuthProtection;
import com.rsa.mfasecuridlib.internal.SecureBytesWiper;
import com.rsa.mfasecuridlib.internal.TokenEntity;
import com.rsa.mfasecuridlib.internal.TokenSource;
import com.rsa.mfasecuridlib.internal.UserRecord;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.utility.ChallengeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The SDK: lists, adds, renames and deletes the authenticators kept on this device.
 */
public class MfaSecurID {
    private static final String TAG = "com.rsa.mfasecuridlib.MfaSecurID";

    /** The SDK as last set up by {@link #getInstance(Context)}, or null before that. */
    public static MfaSecurID instance;

    /**
     * Holds the application context chosen in getInstance, so the SDK does not keep an Activity
     * alive.
     */
    private final Context context;

    private MfaSecurID(Context context) {
        this.context = context;
    }

    /** Sets up the SDK (opens its storage) on first use, or for a new application context. */
    public static synchronized MfaSecurID getInstance(Context context) throws MfaException {
        // A null context is rejected with status 2405 before any storage is touched.
        if (context == null) {
            throw ExceptionFactory.create(TAG, "getInstance", "context is null", 2405);
        }
        // Falls back to the given context when it reports no application context.
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The comparison is by identity, so the same application context reuses the instance and a
        // different one replaces it.
        if (instance == null || instance.context != application) {
            instance = new MfaSecurID(application);
        }
        // Called only to open storage up front; the returned object is not kept.
        AuthStorage.getInstance(application);
        return instance;
    }

    public List<MfaAuthenticator> getAuthenticators() {
        AuthStorage storage = AuthStorage.getInstance(context);
        List<MfaAuthenticator> authenticators = new ArrayList<>();
        // Only rows of type OtpAuthProtection.TYPE are listed, and each call builds fresh wrapper
        // objects.
        for (AuthenticatorEntity entity : storage.database.authenticatorDao().getByType(OtpAuthProtection.TYPE)) {
            authenticators.add(new OtpAuthProtection(storage, entity));
        }
        return authenticators;
    }

    /** The authenticators that are instances of the given type. */
    public <T> List<T> getAuthenticators(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (MfaAuthenticator authenticator : getAuthenticators()) {
            // Every element built above is an OtpAuthProtection, so asking for that class returns
            // all of them, while an unrelated type returns an empty list.
            if (type.isInstance(authenticator)) {
                result.add(type.cast(authenticator));
            }
        }
        return result;
    }

    /** A parser of QR-code and push challenges over this SDK's storage. */
    public ChallengeHelper getChallengeHelper() {
        // Returns a new helper on each call.
        return new ChallengeHelper(context);
    }

    /**
     * Adds an authenticator with the methods the request specifies, e.g. a token imported from
     * {@code OtpAuthMethodSpecification.createFromCtf(...)}. Every token is read and checked before
     * anything is stored, so a failure adds nothing. Its friendly name is the first token's
     * nickname, else its serial number.
     *
     * @throws MfaException InvalidParameterException without specifications; the import
     *                      exceptions of the specification (InvalidCtfFormatException,
     *                      CtfPasswordIncorrectException, InvalidPasswordException when a password is
     *                      needed, CtfTypoChecksumException, UnsupportedTokenFormatException,
     *                      XmlParseException, SdtidFileParseException); CtfExpiredDeathDateException
     *                      or ExpiredTokenException; InvalidDeviceBindingException for a token issued
     *                      to another device; TokenImportFailureException (2307) when a token with the
     *                      same serial number is stored already; status
     *                      {@link MfaStatus#SERVER_NOT_AVAILABLE} for methods a server provisions.
     */
    public MfaAuthenticator addAuthenticator(AuthenticatorRequest request) throws MfaException {
        // A null request or an empty specification list fails with 2332 before any storage access.
        if (request == null || request.getAuthMethodSpecifications().isEmpty()) {
            throw new InvalidParameterException("request has no method specification", 2332);
        }
        AuthStorage storage = AuthStorage.getInstance(context);
        List<TokenEntity> tokens = new ArrayList<>();
        for (AuthMethodSpecification specification : request.getAuthMethodSpecifications()) {
            if (specification instanceof CtkipMethodSpecification) {
                // CTKIP specifications are provisioned over the network first; their result then
                // goes through the same token checks as an imported file.
                specification = CtkipClient.provision(context, (CtkipMethodSpecification) specification);
            }
            if (specification instanceof TokenSource) {
                tokens.add(readToken(storage, specification));
            } else {
                // provisionFromServer always throws, so any non-token specification aborts the
                // whole call before anything is written.
                provisionFromServer(specification);
            }
        }
        MfaDatabasePlain database = storage.database;
        // The writes start only after readToken has accepted every token. An exception inside the
        // block skips setTransactionSuccessful, so endTransaction does not commit the partial
        // rows.
        database.beginTransaction();
        try {
            AuthenticatorEntity authenticator = new AuthenticatorEntity();
            authenticator.uuid = UUID.randomUUID().toString();
            authenticator.type = OtpAuthProtection.TYPE;
            TokenEntity first = tokens.isEmpty() ? null : tokens.get(0);
            // For example, a first token with nickname "Work" names the authenticator "Work"; with
            // a null nickname, its serial number is used.
            authenticator.friendlyName = first == null ? null : first.nickname != null ? first.nickname : first.serialNumber;
            // The inserted row id links each method row below to this authenticator.
            authenticator.id = database.authenticatorDao().insert(authenticator);
            for (TokenEntity token : tokens) {
                AuthMethodEntity method = new AuthMethodEntity();
                method.uuid = UUID.randomUUID().toString();
                method.authenticatorId = authenticator.id;
                method.type = OtpAuthProtection.OTP_METHOD;
                // The token row is inserted before the method row so that its id can be stored in
                // method.tokenId.
                method.tokenId = database.tokenDao().insert(token);
                database.authMethodDao().insert(method);
            }
            database.setTransactionSuccessful();
            Logger.debug(TAG, "addAuthenticator", "added " + authenticator.id);
            return new OtpAuthProtection(storage, authenticator);
        } finally {
            database.endTransaction();
        }
    }

    /** Gives the authenticator and the tokens of its OTP methods the new name. */
    public void renameAuthenticator(MfaAuthenticator authenticator, String name) throws MfaException {
        MfaDatabasePlain database = AuthStorage.getInstance(context).database;
        // The authenticator must be an OtpAuthProtection; an id with no stored row fails with 2332
        // before the transaction starts.
        AuthenticatorEntity entity = database.authenticatorDao().getById(((OtpAuthProtection) authenticator).authenticatorId);
        if (entity == null) {
            throw new InvalidParameterException("authenticator is not stored", 2332);
        }
        database.beginTransaction();
        try {
            entity.friendlyName = name;
            database.authenticatorDao().update(entity);
            // Only OTP methods have a token row, so only their token nicknames follow the new
            // name.
            for (AuthMethod method : authenticator.getAuthMethods()) {
                if (method instanceof OtpAuthMethodImpl) {
                    TokenEntity token = database.tokenDao().getById(((OtpAuthMethodImpl) method).tokenId);
                    token.nickname = name;
                    database.tokenDao().update(token);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Deletes the authenticator with its methods, tokens, user, device enrolment and policies. */
    public void deleteAuthenticator(MfaAuthenticator authenticator) {
        // Rows are removed children first, and the authenticator row goes last. Token ids are
        // taken from the method rows before those rows are deleted, and the user id is read before
        // the user rows go.
        long id = ((OtpAuthProtection) authenticator).authenticatorId;
        MfaDatabasePlain database = AuthStorage.getInstance(context).database;
        database.beginTransaction();
        try {
            for (AuthMethodEntity method : database.authMethodDao().getByAuthenticatorId(id)) {
                // Only OTP methods own a token row; other method types have no token to delete.
                if (method.type == OtpAuthProtection.OTP_METHOD) {
                    database.tokenDao().deleteById(method.tokenId);
                }
            }
            database.authMethodDao().deleteByAuthenticatorId(id);
            UserRecord user = database.userDao().findByAuthenticatorId(id);
            if (user != null) {
                database.enrolledDeviceDao().deleteByUserId(user.id);
            }
            database.userDao().deleteByAuthenticatorId(id);
            // Runs after this authenticator's user rows are gone, so a tenant used only by them
            // counts as unused.
            database.userDao().deleteUnusedTenants();
            database.pinPolicyDao().deleteByAuthenticatorId(id);
            database.optionProtectedDao().deleteByAuthenticatorId(id);
            database.licenseDao().deleteByAuthenticatorId(id);
            database.authenticatorDao().deleteById(id);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private TokenEntity readToken(AuthStorage storage, AuthMethodSpecification specification) throws MfaException {
        TokenEntity token = ((TokenSource) specification).readToken();
        // An expirationDate of 0 or less means no expiry. A past date fails with 2304 for a CTF
        // file and with 2322 for any other source.
        if (token.expirationDate > 0 && token.expirationDate < System.currentTimeMillis()) {
            throw specification instanceof CtfMethodSpecification
                    ? new CtfExpiredDeathDateException("token expired", 2304)
                    : new ExpiredTokenException("token expired", 2322);
        }
        // A token without binding data can be imported on any device. Otherwise its binding must
        // equal this device's binding id, ignoring case, or the import fails with 2306.
        if (token.deviceBindingData != null && !token.deviceBindingData.isEmpty()) {
            BindingIdGenerator generator = new BindingIdGenerator(storage, new SecureBytesWiper());
            generator.initialize(context);
            if (!token.deviceBindingData.equalsIgnoreCase(generator.getBindingId())) {
                throw new InvalidDeviceBindingException("token is bound to another device", 2306);
            }
        }
        // A serial number that is stored already fails with 2307, which keeps serial numbers
        // unique in the token table.
        if (storage.database.tokenDao().findBySerialNumber(token.serialNumber) != null) {
            throw new TokenImportFailureException("token " + token.serialNumber + " is stored already", 2307);
        }
        // Records the import time as the token's birthdate.
        token.birthdate = System.currentTimeMillis();
        return token;
    }

    /**
     * Methods that only a registration gives (push, QR code, FIDO): see MfaCloud.registerWithCode.
     */
    private void provisionFromServer(AuthMethodSpecification specification) throws MfaException {
        // Always throws with status SERVER_NOT_AVAILABLE, so push, QR-code and FIDO methods are
        // never stored through addAuthenticator.
        throw ExceptionFactory.create(TAG, "provisionFromServer", specification.getClass().getSimpleName()
                + " is added by registering with the authentication server (MfaCloud)", MfaStatus.SERVER_NOT_AVAILABLE);
    }
}
