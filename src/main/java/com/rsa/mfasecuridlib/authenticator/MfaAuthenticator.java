/*
 * Holds the public state of an MFA authenticator (app id, user account, cached policies, push
 * token) and provides static operations that add, read, reapply, remove and change PIN-based
 * protection of the OTP auth method across every MFA authenticator the library returns. Each
 * protection operation except getCryptoObject locks on OtpAuthProtection.class and checks state
 * through OtpAuthProtection.isOtpAuthProtectionConfigured. It then builds a PinCrypto over the
 * shared AuthStorage, gets a key from a PIN or from a BiometricPrompt CryptoObject made by
 * getCryptoObject, applies that key to each authenticator's OtpAuthMethodImpl, and writes the
 * OTP_PROTECTION_CONFIGURED setting as "1" or "0". Callers must run addOtpAuthProtection first:
 * the get, reapply, remove and update methods throw 2409 while protection is not configured, and
 * add throws 2408 once it is.
 */
package com.rsa.mfasecuridlib.authenticator;

import android.content.Context;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rsa.mfasecuridlib.MfaSecurID;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.policy.AuthenticatorPolicy;
import com.rsa.mfasecuridlib.authenticator.report.AuthenticatorReporting;
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.internal.OtpAuthProtection;
import com.rsa.mfasecuridlib.internal.SecureBytesWiper;
import com.rsa.mfasecuridlib.internal.OtpAuthMethodImpl;
import com.rsa.mfasecuridlib.internal.ProtectionTokenFactory;
import com.rsa.mfasecuridlib.internal.PinPolicyEntity;
import com.rsa.mfasecuridlib.internal.Logger;
import com.rsa.mfasecuridlib.internal.SettingEntity;
import com.rsa.mfasecuridlib.internal.SettingsAccessor;
import com.rsa.mfasecuridlib.internal.ExceptionFactory;
import com.rsa.mfasecuridlib.internal.PinCrypto;
import com.rsa.mfasecuridlib.internal.AuthStorage;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;
import com.rsa.mfasecuridlib.model.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import javax.crypto.Mac;

/**
 * The {@link MfaAuthenticator} class represents the MFA authenticator
 */
public abstract class MfaAuthenticator extends Authenticator implements AuthenticatorReporting {

    /**
     * Public and assigned outside this class; getAppId returns it unchanged.
     */
    public String appId;
    public UserAccount userAccount;
    /**
     * Both getCachedAuthenticatorPolicies overloads read this field directly; if it is null, the
     * typed overload throws NullPointerException when its for-each loop starts.
     */
    public List<AuthenticatorPolicy> authenticatorPolicies;
    public String pushToken;

    /**
     * Allows the caller to retrieve the configured {@link UserAccount} object for this authenticator
     *
     * @return {@link UserAccount} object for the given user
     */
    public UserAccount getUserAccount() {
        return userAccount;
    }

    /**
     * Retrieves the configured app id
     *
     * @return configured app id
     */
    public String getAppId() {
        return this.appId;
    }

    /**
     * Retrieves the Push Token associated with the authenticator
     *
     * @return String value representing the registered push token
     */
    public String getPushToken() {
        return this.pushToken;
    }


    /**
     * Retrieves the currently cached authenticator policies
     *
     * @return The current cached list of authenticator policies.
     */
    public List<AuthenticatorPolicy> getCachedAuthenticatorPolicies() {
        Logger.debug(MfaAuthenticator.class.getName(), "getCachedAuthenticatorPolicies");
        // Returns the field's own list reference, not a copy, so changes a caller makes to the
        // returned list change this authenticator's cached policies.
        return authenticatorPolicies;
    }

    /**
     * This function returns any cached authenticator policies known by the library for this authenticator
     *
     * @param type The type, extended from {@link AuthenticatorPolicy}, to filter the returned list
     * @param <T>  The generic type that extends the abstract class {@link AuthenticatorPolicy}
     * @return Policies that best represent the type of T
     */
    public <T extends AuthenticatorPolicy> List<T> getCachedAuthenticatorPolicies(Class<T> type) {
        Logger.debug(MfaAuthenticator.class.getName(), "getCachedAuthenticatorPolicies with type");
        // A fresh list is built on each call, so the result is empty, not null, when no cached
        // policy matches.
        List<T> outputList = new ArrayList<>();

        for (AuthenticatorPolicy policy : authenticatorPolicies) {
            // isInstance also matches subclasses, so passing AuthenticatorPolicy.class returns
            // every cached policy; the unchecked cast below cannot fail because this check has
            // already passed.
            if (type.isInstance(policy)) {
                outputList.add((T) policy);
            }
        }

        return outputList;
    }

    /**
     * Called by removeOtpAuthProtection's no-credential path, which refuses with 2405 when any
     * authenticator reports true here.
     */
    public abstract boolean isOtpAuthProtected();

    /**
     * Stores the PIN, derives a key from it, protects the OTP method of each authenticator whose
     * PIN policy requires a PIN, and then marks protection as configured.
     */
    public static void addOtpAuthProtection(byte[] pin, Context context)
            throws MfaException {
        // Every static operation here that changes or reads protection takes this same class lock,
        // so a PIN change cannot interleave with an add or remove over the same stored key and
        // setting.
        synchronized (OtpAuthProtection.class) {
            Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                    "addOtpAuthProtection", "start");

            if (context == null) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "addOtpAuthProtection", "context is null");
                throw new MfaException(2405);
            }

            // The checks run in a fixed order: null context (2405), already configured (2408),
            // null pin (2406), bad length (2407). A null pin passed while protection is already
            // configured therefore yields 2408, not 2406.
            if (OtpAuthProtection.isOtpAuthProtectionConfigured(context)) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "addOtpAuthProtection", "protection is already configured");
                throw new MfaException(2408);
            }

            if (pin == null) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "addOtpAuthProtection", "pin is null");
                throw new MfaException(2406);
            }

            // Length is counted in bytes and the bounds are inclusive: 3 bytes gives 2407, 4 and
            // 10 are accepted, and 11 gives 2407.
            if (pin.length < 4 || pin.length > 10) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "addOtpAuthProtection", "pin length is not correct");
                throw new MfaException(2407);
            }

            MfaSecurID instance = MfaSecurID.getInstance(context);

            AuthStorage storage = AuthStorage.getInstance(context);

            PinCrypto pinCrypto = new PinCrypto(context, storage);

            // The PIN is stored through setPin before the key is derived, so the same PinCrypto
            // state is in place when derivePinKey runs inside the try.
            pinCrypto.setPin(pin);

            byte[] pinKey = null;

            try {
                pinKey = pinCrypto.derivePinKey(pin);

                List<MfaAuthenticator> authenticators = instance.getAuthenticators(MfaAuthenticator.class);

                for (MfaAuthenticator authenticator : authenticators) {
                    // The cast assumes every MfaAuthenticator from getAuthenticators also
                    // implements OtpAuthProtection; otherwise a ClassCastException ends the loop
                    // before the configured flag is written.
                    OtpAuthProtection otpAuthProtection = (OtpAuthProtection) authenticator;
                    PinPolicyEntity policyEntity =
                            storage.pinPolicies.findPinPolicy(otpAuthProtection.authenticatorId);
                    // Only a policy with pinRequired above zero gets protection. For example,
                    // pinRequired 0 or no policy at all leaves that authenticator's OTP method
                    // unprotected, and the loop moves on after logging.
                    if (policyEntity != null && policyEntity.pinRequired > 0) {
                        OtpAuthMethodImpl otpAuthMethod =
                                (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);

                        if (otpAuthMethod != null) {
                            Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                                    "addOtpAuthProtection", "apply protection");
                            otpAuthMethod.protect(pinKey);
                        } else {
                            Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                                    "addOtpAuthProtection", "otpAuthMethod is null");
                        }
                    } else {
                        Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                                "pinPolicyEntity", "pinPolicyEntity is null");
                        if (policyEntity != null) {
                            Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                                    "pinPolicyEntity", "pinPolicyEntity.pinRequired = " +
                                            policyEntity.pinRequired);
                        }
                    }
                }

                // The flag is upserted only after the loop finishes without an exception: a new
                // type-1 SettingEntity is inserted if none exists, otherwise the existing one is
                // updated to "1".
                SettingsAccessor settings = storage.settings;
                SettingEntity entity = settings.database.settingDao().findById(SettingsAccessor.OTP_PROTECTION_CONFIGURED);
                if (entity == null) {
                    entity =  new SettingEntity();
                    entity.type = 1;
                    entity.id = SettingsAccessor.OTP_PROTECTION_CONFIGURED;
                    entity.value = "1";
                    settings.insert(entity);
                } else {
                    entity.value = "1";
                    settings.update(entity);
                }
            } catch (DecryptFailException e) {
                Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                        "addOtpAuthProtection", "pin protect get key failure");
                throw new MfaException(2404);
            }
        }
    }

    /**
     * The returned CryptoObject wraps an HmacSHA256 Mac keyed with pinCrypto.cryptoKey(PROMPT_KEY). It is
     * meant for a BiometricPrompt, and once authenticated it can be passed to the methods below in
     * place of a pin.
     */
    public static BiometricPrompt.CryptoObject getCryptoObject(Context context)
            throws MfaException {
        // Unlike the other operations, this method takes no lock and reports a null context
        // through ExceptionFactory.create with the same code, 2405.
        if (context == null) {
            throw ExceptionFactory.create("com.rsa.mfasecuridlib.internal.ad",
                    "getCryptoObject", "context is null", 2405);
        }

        MfaSecurID.getInstance(context);

        AuthStorage storage = AuthStorage.getInstance(context);

        PinCrypto pinCrypto = new PinCrypto(context, storage);

        Mac mac;

        try {
            // Any failure, from algorithm lookup or from fetching or initialising PROMPT_KEY,
            // becomes MfaException 2401 and the original cause is dropped.
            mac = Mac.getInstance("HmacSHA256");

            mac.init(pinCrypto.cryptoKey(PinCrypto.PROMPT_KEY));
        } catch (Exception e) {
            throw new MfaException(2401);
        }

        // The caller hands this object to BiometricPrompt; after a successful prompt, the same
        // object is passed as cryptoObject to getOtpAuthProtectionToken, removeOtpAuthProtection
        // or updateOtpAuthProtectionPin.
        return new BiometricPrompt.CryptoObject(mac);
    }

    /**
     * Turns a PIN or an authenticated CryptoObject into an OtpAuthProtectionToken built from the
     * protection key, without changing any stored protection.
     */
    public static OtpAuthProtectionToken getOtpAuthProtectionToken(byte[] pin,
                                                                   BiometricPrompt.CryptoObject cryptoObject,
                                                                   Context context) throws MfaException {

        synchronized (OtpAuthProtection.class) {

            Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                    "getOtpAuthProtectionToken", "start");

            if (context == null) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "getOtpAuthProtectionToken", "context is null");
                throw new MfaException(2405);
            }

            // A token can only be produced once protection exists; otherwise it throws 2409.
            if (!OtpAuthProtection.isOtpAuthProtectionConfigured(context)) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "getOtpAuthProtectionToken", "protection not configured");
                throw new MfaException(2409);
            }

            // At least one credential is required. When both are given, the PIN is used and the
            // CryptoObject is ignored.
            if (pin == null && cryptoObject == null) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "getOtpAuthProtectionToken", "pin or cryptoobject is null");
                throw new MfaException(2405);
            }

            MfaSecurID.getInstance(context);

            AuthStorage storage = AuthStorage.getInstance(context);

            PinCrypto pinCrypto = new PinCrypto(context, storage);

            byte[] pinKey = null;
            OtpAuthProtectionToken protectionToken = null;

            try {
                // The PIN path derives the key directly. The biometric path first checks the
                // CryptoObject through authenticate and then reads the stored key with
                // retrieveKey.
                if (pin != null) {
                    Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                            "getOtpAuthProtectionToken", "get otp key");
                    pinKey = pinCrypto.derivePinKey(pin);
                } else {
                    pinCrypto.authenticate(cryptoObject);
                    pinKey = pinCrypto.retrieveKey();
                }
                // The finally block wipes pinKey after create returns, and also when derivation or
                // authentication throws; in that case pinKey may still be null.
                protectionToken = ProtectionTokenFactory.create(pinKey);
            } finally {
                SecureBytesWiper wiper = new SecureBytesWiper();
                wiper.wipe(pinKey);
            }

            return protectionToken;
        }
    }

    /**
     * Needs no PIN: it reads the stored key and brings each authenticator's OTP protection in line
     * with its current PIN policy, protecting where pinRequired is above zero and unprotecting
     * where it is zero.
     */
    public static void reapplyOtpAuthProtection(Context context)
            throws MfaException {

        synchronized (OtpAuthProtection.class) {
            Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                    "reapplyOtpAuthProtection", "start");

            if (context == null) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "reapplyOtpAuthProtection", "context is null");
                throw new MfaException(2405);
            }

            if (!OtpAuthProtection.isOtpAuthProtectionConfigured(context)) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "reapplyOtpAuthProtection", "protection is not configured");
                throw new MfaException(2409);
            }

            MfaSecurID instance = MfaSecurID.getInstance(context);

            AuthStorage storage = AuthStorage.getInstance(context);

            PinCrypto pinCrypto = new PinCrypto(context, storage);

            // The key is fetched before the try, so if retrieveKey throws there is no key to wipe
            // and the finally block does not run.
            byte[] pinKey = pinCrypto.retrieveKey();

            try {
                List<MfaAuthenticator> authenticators = instance.getAuthenticators(MfaAuthenticator.class);
                for (MfaAuthenticator authenticator : authenticators) {
                    OtpAuthProtection otpAuthProtection = (OtpAuthProtection) authenticator;
                    PinPolicyEntity policyEntity =
                            storage.pinPolicies.findPinPolicy(otpAuthProtection.authenticatorId);
                    // An authenticator with no PIN policy is left exactly as it is, neither
                    // protected nor unprotected.
                    if (policyEntity != null) {
                        Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                                "reapplyOtpAuthProtection", "pin policy is not null");
                        OtpAuthMethodImpl otpAuthMethod =
                                (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);
                        if (otpAuthMethod != null) {
                            if (policyEntity.pinRequired > 0) {
                                Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                                        "reapplyOtpAuthProtection", "add protection");
                                otpAuthMethod.protect(pinKey);
                            } else {
                                Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                                        "reapplyOtpAuthProtection", "remove protection");
                                otpAuthMethod.unprotect(pinKey);
                            }
                        }
                    }
                }
                // The flag is rewritten as "1" even though the check above already required
                // protection to be configured.
                SettingsAccessor settings = storage.settings;
                SettingEntity entity = settings.database.settingDao().findById(SettingsAccessor.OTP_PROTECTION_CONFIGURED);
                if (entity == null) {
                    entity =  new SettingEntity();
                    entity.type = 1;
                    entity.id = SettingsAccessor.OTP_PROTECTION_CONFIGURED;
                    entity.value = "1";
                    settings.insert(entity);
                } else {
                    entity.value = "1";
                    settings.update(entity);
                }
            } finally {
                SecureBytesWiper wiper = new SecureBytesWiper();
                wiper.wipe(pinKey);
            }
        }
    }

    /**
     * Removes OTP protection from every authenticator, clears the stored PIN and sets the
     * configured flag to "0". Credentials can be omitted only when no authenticator is protected
     * or requires a PIN.
     */
    public static void removeOtpAuthProtection(byte[] pin,
                                               BiometricPrompt.CryptoObject cryptoObject,
                                               Context context) throws MfaException {

        synchronized (OtpAuthProtection.class) {
            Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                    "removeOtpAuthProtection", "start");

            if (context == null) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "removeOtpAuthProtection", "context is null");
                throw new MfaException(2405);
            }

            if (!OtpAuthProtection.isOtpAuthProtectionConfigured(context)) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "removeOtpAuthProtection", "protection is not configured");
                throw new MfaException(2409);
            }

            MfaSecurID instance = MfaSecurID.getInstance(context);

            AuthStorage storage = AuthStorage.getInstance(context);

            PinCrypto pinCrypto = new PinCrypto(context, storage);

            byte[] pinKey = null;

            // Becomes false only in the no-credential branch below, which tells the later code to
            // skip CryptoObject authentication before retrieveKey.
            boolean validate = true;

            // Without a PIN or CryptoObject, removal is allowed only if no authenticator reports
            // isOtpAuthProtected and no PIN policy has pinRequired above zero. For example, with
            // two authenticators where the second has pinRequired 1, it throws 2405 before
            // anything is unprotected.
            if (pin == null && cryptoObject == null) {
                Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                        "removeOtpAuthProtection", "pin and crypto object are null");

                List<MfaAuthenticator> authenticators = instance.getAuthenticators(MfaAuthenticator.class);

                validate = false;
                for (MfaAuthenticator authenticator : authenticators) {
                    if (authenticator.isOtpAuthProtected()) {
                        Logger.error("com.rsa.mfasecuridlib.internal.ad",
                                "removeOtpAuthProtection", "authenticator is protected");
                        throw new MfaException(2405);
                    }

                    OtpAuthProtection otpAuthProtection = (OtpAuthProtection) authenticator;
                    PinPolicyEntity policyEntity =
                            storage.pinPolicies.findPinPolicy(otpAuthProtection.authenticatorId);

                    if (policyEntity != null) {

                        if (policyEntity.pinRequired > 0) {
                            Logger.error("com.rsa.mfasecuridlib.internal.ad",
                                    "removeOtpAuthProtection", "pin required");
                            throw new MfaException(2405);
                        }
                    }
                }
            }

            try {
                // A PIN is preferred when present. Otherwise the stored key is read, and if a
                // CryptoObject was supplied (validate true) it is authenticated first.
                if (pin != null) {
                    Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                            "removeOtpAuthProtection", "pin is not null");
                    pinKey = pinCrypto.derivePinKey(pin);
                } else {
                    Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                            "removeOtpAuthProtection", "is verificationRequired " + validate);
                    if (validate) {
                        pinCrypto.authenticate(cryptoObject);
                    }
                    pinKey = pinCrypto.retrieveKey();
                }

                // Unlike add and reapply, this loop ignores PIN policies and unprotects the OTP
                // method of every authenticator that has one.
                List<MfaAuthenticator> authenticators = instance.getAuthenticators(MfaAuthenticator.class);

                for (MfaAuthenticator authenticator : authenticators) {
                    OtpAuthMethodImpl otpAuthMethod =
                            (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);

                    if (otpAuthMethod != null) {
                        Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                                "removeOtpAuthProtection", "remove protection");
                        otpAuthMethod.unprotect(pinKey);
                    }
                }

                // The stored PIN is cleared only after every unprotect call succeeds; an exception
                // in the loop leaves the PIN stored and the flag unchanged.
                pinCrypto.clearPin();

                SettingsAccessor settings = storage.settings;
                SettingEntity entity = settings.database.settingDao().findById(SettingsAccessor.OTP_PROTECTION_CONFIGURED);

                if (entity == null) {
                    entity =  new SettingEntity();
                    entity.type = 1;
                    entity.id = SettingsAccessor.OTP_PROTECTION_CONFIGURED;
                    // Writes "0" where add, reapply and update write "1".
                    entity.value = "0";
                    settings.insert(entity);
                } else {
                    entity.value = "0";
                    settings.update(entity);
                }
            } finally {
                SecureBytesWiper wiper = new SecureBytesWiper();
                wiper.wipe(pinKey);
            }
        }
    }

    /**
     * Replaces the PIN: it authenticates with the old PIN or a CryptoObject, stores the new PIN,
     * and re-keys each OTP method from the old derived key to the new one.
     */
    public static void updateOtpAuthProtectionPin(byte[] pin,
                                                  byte[] new_pin,
                                                  BiometricPrompt.CryptoObject cryptoObject,
                                                  Context context) throws MfaException {
        synchronized (OtpAuthProtection.class) {
            Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                    "updateOtpAuthProtectionPin", "start");

            if (context == null) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "updateOtpAuthProtectionPin", "context is null");
                throw new MfaException(2405);
            }

            if (!OtpAuthProtection.isOtpAuthProtectionConfigured(context)) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "updateOtpAuthProtectionPin", "protection is not configured");
                throw new MfaException(2409);
            }

            // The new PIN gets the same null (2406) and 4 to 10 byte length (2407) checks as
            // addOtpAuthProtection, and these run before the old credential is checked.
            if (new_pin == null) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "updateOtpAuthProtectionPin", "new pin is null");
                throw new MfaException(2406);
            }

            if (new_pin.length < 4 || new_pin.length > 10) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "updateOtpAuthProtectionPin", "pin length is not correct");
                throw new MfaException(2407);
            }

            if (pin == null && cryptoObject == null) {
                Logger.error("com.rsa.mfasecuridlib.internal.ad",
                        "updateOtpAuthProtectionPin", "old pin or cryptoobject is null");
                throw new MfaException(2405);
            }

            MfaSecurID instance = MfaSecurID.getInstance(context);

            AuthStorage storage = AuthStorage.getInstance(context);

            PinCrypto pinCrypto = new PinCrypto(context, storage);

            // The old key is obtained before clearPin so it still matches the PIN currently
            // stored; with a CryptoObject it is read through retrieveKey after authenticate.
            byte[] old_pinkey;
            if (pin != null) {
                old_pinkey = pinCrypto.derivePinKey(pin);
            } else {
                pinCrypto.authenticate(cryptoObject);
                old_pinkey = pinCrypto.retrieveKey();
            }
            // The old PIN is cleared and the new one stored before any OTP method is re-keyed, and
            // the new key is derived from new_pin afterwards.
            pinCrypto.clearPin();

            pinCrypto.setPin(new_pin);

            byte[] new_pinkey = pinCrypto.derivePinKey(new_pin);

            try {
                List<MfaAuthenticator> authenticators = instance.getAuthenticators(MfaAuthenticator.class);

                for (MfaAuthenticator authenticator : authenticators) {
                    OtpAuthMethodImpl otpAuthMethod =
                            (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);

                    if (otpAuthMethod != null) {
                        Logger.debug("com.rsa.mfasecuridlib.internal.ad",
                                "updateOtpAuthProtectionPin", "update protection");
                        // updatePin receives both keys so each OTP method can be moved from old to
                        // new; authenticators without an OTP method are skipped.
                        otpAuthMethod.updatePin(old_pinkey, new_pinkey);

                    }
                }

                SettingsAccessor settings = storage.settings;
                SettingEntity entity = settings.database.settingDao().findById(SettingsAccessor.OTP_PROTECTION_CONFIGURED);

                if (entity == null) {
                    entity =  new SettingEntity();
                    entity.type = 1;
                    entity.id = SettingsAccessor.OTP_PROTECTION_CONFIGURED;
                    entity.value = "1";
                    settings.insert(entity);
                } else {
                    entity.value = "1";
                    settings.update(entity);
                }
            } finally {
                // Both derived keys are wiped whether the re-keying loop succeeds or throws.
                SecureBytesWiper wiper = new SecureBytesWiper();
                wiper.wipe(old_pinkey);
                wiper.wipe(new_pinkey);
            }
        }
    }

    public static boolean isOtpAuthProtectionConfigured(Context context) {
        // Delegates to OtpAuthProtection; unlike the other static operations here, it takes no
        // lock.
        return OtpAuthProtection.isOtpAuthProtectionConfigured(context);
    }

    public static void updateOtpAuthProtectionWithDevicePasscode(
            byte[] newPin,
            Fragment fragment,
            Executor executor,
            BiometricPrompt.AuthenticationCallback callback,
            Context context,
            AuthenticatorCallback authenticatorCallback) throws MfaException {

        // Passes every argument to OtpAuthProtection.updateWithDevicePasscode with a Fragment as
        // the BiometricPrompt host, and does no checks or locking of its own.
        OtpAuthProtection.updateWithDevicePasscode(
                newPin,
                fragment,
                executor,
                callback,
                context,
                authenticatorCallback);
    }

    public static void updateOtpAuthProtectionWithDevicePasscode(
            byte[] newPin,
            FragmentActivity activity,
            Executor executor,
            BiometricPrompt.AuthenticationCallback callback,
            Context context,
            AuthenticatorCallback authenticatorCallback) throws MfaException {

        // Same as the Fragment overload, but hosts the prompt on a FragmentActivity; both forward
        // to the same OtpAuthProtection method.
        OtpAuthProtection.updateWithDevicePasscode(
                newPin,
                activity,
                executor,
                callback,
                context,
                authenticatorCallback);
    }

    /**
     * Refreshes authenticator policies for this authenticator.
     *
     * @param callback The callback to invoke when the task is completed.
     * @return A future from which the result of the submitted refresh can be retrieved when it is available.
     */
    public abstract Future<MfaStatus> refreshAuthenticatorPolicies(AuthenticatorCallback callback);
}
