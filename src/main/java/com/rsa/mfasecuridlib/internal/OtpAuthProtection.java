/*
 * Builds the MFA authenticator object from its stored row. The constructor loads the user, tenant,
 * enrolled device, feature options and OTP methods once. isOtpAuthProtected rereads the protection
 * flag on every call. Policy refresh and status reporting are handed to MfaCloud with this object
 * and its storage. The static updateWithDevicePasscode path checks that OTP protection is
 * configured and gets a CryptoObject. It then shows a strong-biometric or device-credential prompt
 * and, on success, calls MfaAuthenticator.updateOtpAuthProtectionPin with a null old PIN.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rsa.mfasecuridlib.MfaCloud;
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.UserAccount;
import com.rsa.mfasecuridlib.model.report.MfaAuthReportStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * The MFA authenticator: one row of the authenticator table (type {@link #TYPE}) with its user,
 * tenant, enrolled device, feature policy and OTP method. It also holds the OTP-protection state
 * that MfaAuthenticator's statics work on.
 */
public class OtpAuthProtection extends MfaAuthenticator {
    private static final String TAG = "com.rsa.mfasecuridlib.internal.ad";
    /** authenticator.type of MFA authenticators. */
    public static final int TYPE = 1;
    /** auth_method.type of OTP methods. */
    public static final int OTP_METHOD = 1;

    public final long authenticatorId;
    private final String uniqueId;
    private final AuthStorage storage;
    private final List<AuthMethod> authMethods = new ArrayList<>();

    public OtpAuthProtection(AuthStorage storage, AuthenticatorEntity entity) {
        this.storage = storage;
        authenticatorId = entity.id;
        uniqueId = entity.uuid;
        MfaDatabasePlain database = storage.database;
        // With no user row, this constructor leaves userAccount, appId and pushToken unset.
        UserRecord user = database.userDao().findByAuthenticatorId(authenticatorId);
        if (user != null) {
            TenantRecord tenant = storage.tenantStore.findTenant(user.tenantId);
            // A missing tenant still yields an account, with a null tenant name.
            userAccount = new UserAccount(tenant == null ? null : tenant.name, user.userId, user.email);
            // The device is looked up by the user row's id, not by its userId string.
            EnrolledDeviceEntity device = database.enrolledDeviceDao().findByUserId(user.id);
            if (device != null) {
                appId = device.appId;
                pushToken = device.pushToken;
            }
        }
        authenticatorPolicies = new ArrayList<>();
        // authenticatorPolicies ends up holding zero or one FeaturePolicyImpl, and stays empty
        // when there is no option row.
        OptionProtectedEntity options = database.optionProtectedDao().findByAuthenticatorId(authenticatorId);
        if (options != null) {
            authenticatorPolicies.add(new FeaturePolicyImpl(options,
                    database.licenseDao().findByAuthenticatorId(authenticatorId)));
        }
        // Only methods of type OTP_METHOD become AuthMethods; others are skipped, and the list is
        // fixed once built.
        for (AuthMethodEntity method : database.authMethodDao().getByAuthenticatorId(authenticatorId)) {
            if (method.type == OTP_METHOD) {
                authMethods.add(new OtpAuthMethodImpl(storage, authenticatorId, method.tokenId));
            }
        }
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public List<AuthMethod> getAuthMethods() {
        // Returns the internal list itself, so changes made by a caller show in this object.
        return authMethods;
    }

    /** Read from storage, so it follows protection changes made after this object was loaded. */
    @Override
    public boolean isOtpAuthProtected() {
        AuthenticatorEntity entity = storage.database.authenticatorDao().getById(authenticatorId);
        // A missing authenticator row counts as unprotected.
        return entity != null && entity.pinProtected != 0;
    }

    /** Fetches the policies from the server the authenticator was registered with. */
    @Override
    public Future<MfaStatus> refreshAuthenticatorPolicies(AuthenticatorCallback callback) {
        return MfaCloud.refreshPolicies(storage, this, callback);
    }

    @Override
    public Future<MfaStatus> reportStatus(MfaAuthReportStatus authReportStatus, AuthenticatorCallback callback) {
        return MfaCloud.reportStatus(storage, this, authReportStatus, callback);
    }

    /** True while setting 8 holds "1". */
    public static boolean isOtpAuthProtectionConfigured(Context context) {
        // A null context reports "not configured" instead of throwing.
        if (context == null) {
            return false;
        }
        SettingEntity setting = AuthStorage.getInstance(context).settings.database.settingDao()
                .findById(SettingsAccessor.OTP_PROTECTION_CONFIGURED);
        // Only the exact string "1" counts; a missing row or any other value gives false.
        return setting != null && "1".equals(setting.value);
    }

    /**
     * Moves OTP protection to a new PIN ({@code newPin}) once the user unlocks the prompt with the
     * device passcode or biometrics, instead of with the old PIN. The outcome reaches both
     * callbacks.
     */
    public static void updateWithDevicePasscode(byte[] newPin, Fragment fragment, Executor executor,
                                                BiometricPrompt.AuthenticationCallback callback, Context context,
                                                AuthenticatorCallback authenticatorCallback) throws MfaException {
        // prepare runs first, so unconfigured protection throws MfaException 2409 before any
        // prompt is shown.
        BiometricPrompt.CryptoObject cryptoObject = prepare(context);
        new BiometricPrompt(fragment, executor, passcodeCallback(newPin, cryptoObject, callback, context, authenticatorCallback))
                .authenticate(promptInfo(), cryptoObject);
    }

    /**
     * Same flow as the Fragment variant, with the prompt hosted by an activity.
     */
    public static void updateWithDevicePasscode(byte[] newPin, FragmentActivity activity, Executor executor,
                                                BiometricPrompt.AuthenticationCallback callback, Context context,
                                                AuthenticatorCallback authenticatorCallback) throws MfaException {
        BiometricPrompt.CryptoObject cryptoObject = prepare(context);
        new BiometricPrompt(activity, executor, passcodeCallback(newPin, cryptoObject, callback, context, authenticatorCallback))
                .authenticate(promptInfo(), cryptoObject);
    }

    private static BiometricPrompt.CryptoObject prepare(Context context) throws MfaException {
        if (!isOtpAuthProtectionConfigured(context)) {
            throw ExceptionFactory.create(TAG, "updateWithDevicePasscode", "protection is not configured", 2409);
        }
        return MfaAuthenticator.getCryptoObject(context);
    }

    private static BiometricPrompt.PromptInfo promptInfo() {
        // No negative button is set, which BiometricPrompt requires when DEVICE_CREDENTIAL is
        // among the allowed authenticators.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock OTP protection")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
    }

    /** The prompt unlocks {@code cryptoObject}; a result that does not hand it back means that one. */
    private static BiometricPrompt.AuthenticationCallback passcodeCallback(
            byte[] newPin, BiometricPrompt.CryptoObject cryptoObject, BiometricPrompt.AuthenticationCallback callback, Context context,
            AuthenticatorCallback authenticatorCallback) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                // The caller's callback hears of success before the PIN update runs, so it is told
                // of success even when the update then fails.
                callback.onAuthenticationSucceeded(result);
                try {
                    // Prefers the CryptoObject returned in the result and falls back to the one
                    // the prompt started with.
                    MfaAuthenticator.updateOtpAuthProtectionPin(null, newPin,
                            result.getCryptoObject() != null ? result.getCryptoObject() : cryptoObject, context);
                    authenticatorCallback.onSuccess(null);
                } catch (MfaException e) {
                    Logger.error(TAG, "updateWithDevicePasscode", e);
                    // Update failures reach authenticatorCallback as the exception's status.
                    authenticatorCallback.onError(e.getStatus());
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                callback.onAuthenticationError(errorCode, errString);
                // The prompt's own error code is passed to authenticatorCallback unchanged.
                authenticatorCallback.onError(errorCode);
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt is only forwarded; the prompt stays open for retries and
                // authenticatorCallback is not called.
                callback.onAuthenticationFailed();
            }
        };
    }
}
