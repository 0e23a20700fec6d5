package com.rsa.mfasecuridlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.report.AuthenticatorReporting;
import com.rsa.mfasecuridlib.authenticator.request.AuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.UpdateAuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.FidoKeyAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.PushAuthMethodSpecification;
import com.rsa.mfasecuridlib.callback.AuthChallengeResponseCallback;
import com.rsa.mfasecuridlib.callback.AuthChallengesCallback;
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.internal.AuthStorage;
import com.rsa.mfasecuridlib.internal.CloudClient;
import com.rsa.mfasecuridlib.internal.CloudStore;
import com.rsa.mfasecuridlib.internal.CtkipClient;
import com.rsa.mfasecuridlib.internal.Logger;
import com.rsa.mfasecuridlib.internal.PushAuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.report.MfaAuthReportStatus;
import com.rsa.mfasecuridlib.model.report.ThreatDefendInfoStatus;
import com.rsa.mfasecuridlib.model.report.ThreatDefendLockedStatus;
import com.rsa.mfasecuridlib.model.report.ThreatDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's calls to the authentication cloud: registration, token provisioning, sign-in
 * challenges, and the upkeep of registered authenticators. The server is always the one the user
 * scanned or typed (registration URL, provisioning link), kept with the authenticator's tenant.
 * Each call runs in the background, returns a Future of its status and reports to its callback on
 * the main thread: success, or one of the codes below.
 */
public final class MfaCloud {
    private static final String TAG = MfaCloud.class.getName();

    public static final int SERVER_NOT_REACHABLE = 2510;
    public static final int CONNECTION_TIMEOUT = 2511;
    public static final int INVALID_RESPONSE = 2512;
    public static final int SERVICE_UNAVAILABLE = 2513;
    public static final int INVALID_URL = 2514;
    public static final int UNTRUSTED_CERTIFICATE = 2515;
    /** Unknown or wrong registration code, access PIN or user. */
    public static final int INVALID_DATA = 2520;
    public static final int INVALID_FORMAT = 2521;
    public static final int ALREADY_EXISTS = 2522;
    public static final int ALREADY_EXISTS_IN_ANOTHER_AUTH = 2523;
    /** An expired or already used code, token or challenge. */
    public static final int EXPIRED = 2524;
    public static final int MAX_ATTEMPTS = 2525;
    public static final int REGISTRATION_FAILED = 2526;
    /** The authenticator or challenge is not (or no longer) known to the server. */
    public static final int NOT_FOUND = 2527;
    public static final int FEATURE_DISABLED = 2528;
    public static final int ACTIVATION_CODE_REQUIRED = 2530;
    public static final int INVALID_ACTIVATION_CODE = 2531;
    public static final int PASSWORD_REQUIRED = 2532;
    public static final int INVALID_PASSWORD = 2533;
    public static final int DUPLICATE_TOKEN = 2534;

    /** Answers to a sign-in challenge. */
    public static final int APPROVE = 1;
    public static final int DENY = 2;
    public static final int CANCEL = 3;
    public static final int TIME_OUT = 4;

    private static final String[] ERROR_NAMES = {"INVALID_DATA", "INVALID_FORMAT", "ALREADY_EXISTS",
            "ALREADY_EXISTS_IN_ANOTHER_AUTH", "EXPIRED", "MAX_ATTEMPTS", "REGISTRATION_FAILED", "NOT_FOUND",
            "FEATURE_DISABLED", "ACTIVATION_CODE_REQUIRED", "INVALID_ACTIVATION_CODE", "PASSWORD_REQUIRED",
            "INVALID_PASSWORD", "DUPLICATE_TOKEN"};
    private static final int[] ERROR_CODES = {INVALID_DATA, INVALID_FORMAT, ALREADY_EXISTS,
            ALREADY_EXISTS_IN_ANOTHER_AUTH, EXPIRED, MAX_ATTEMPTS, REGISTRATION_FAILED, NOT_FOUND,
            FEATURE_DISABLED, ACTIVATION_CODE_REQUIRED, INVALID_ACTIVATION_CODE, PASSWORD_REQUIRED,
            INVALID_PASSWORD, DUPLICATE_TOKEN};
    private static final String[] ANSWERS = {null, "APPROVED", "DENIED", "CANCELLED", "TIMED_OUT"};

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private MfaCloud() {
    }

    /** The code of an error name the server answers with; INVALID_RESPONSE for any other name. */
    public static int codeOf(String errorName) {
        for (int i = 0; i < ERROR_NAMES.length; i++) {
            if (ERROR_NAMES[i].equals(errorName)) {
                return ERROR_CODES[i];
            }
        }
        return INVALID_RESPONSE;
    }

    /** A call's work; it returns the authenticator to report on success (or null). */
    interface Work {
        MfaAuthenticator run() throws MfaException, JSONException;
    }

    private static Future<MfaStatus> submit(String method, AuthenticatorCallback callback, Work work) {
        return EXECUTOR.submit(() -> {
            try {
                MfaAuthenticator result = work.run();
                post(() -> {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                });
                return new MfaStatus(MfaStatus.SUCCESS);
            } catch (MfaException | JSONException e) {
                int code = e instanceof MfaException ? ((MfaException) e).getStatus() : INVALID_RESPONSE;
                Logger.error(TAG, method, e.getMessage() + " (" + code + ")");
                post(() -> {
                    if (callback != null) {
                        callback.onError(code);
                    }
                });
                return new MfaStatus(code);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- registration ----

    /**
     * Registers this device for the user that the registration code was issued to.
     *
     * @param serverUrl the registration URL the user typed or scanned
     * @param accessPin the access PIN that came with the code, or null
     * @param pushToken this device's push token, or null
     */
    public static Future<MfaStatus> registerWithCode(Context context, String serverUrl, String registrationCode,
                                                     String accessPin, String pushToken, AuthenticatorCallback callback) {
        return submit("registerWithCode", callback, () -> {
            JSONObject body = device(context, pushToken).put("code", registrationCode)
                    .put("accessPin", accessPin == null ? "" : accessPin);
            return register(context, serverUrl, "/register", body, pushToken);
        });
    }

    /** Registers this device for the user with this e-mail address in the account (tenant) named. */
    public static Future<MfaStatus> registerWithEmail(Context context, String serverUrl, String email,
                                                      String accountName, String pushToken, AuthenticatorCallback callback) {
        return submit("registerWithEmail", callback, () -> {
            JSONObject body = device(context, pushToken).put("email", email).put("accountName", accountName);
            return register(context, serverUrl, "/register/email", body, pushToken);
        });
    }

    static JSONObject device(Context context, String pushToken) throws JSONException {
        return new JSONObject().put("bindingId", OtpAuthMethod.getBindingId(context))
                .put("deviceName", android.os.Build.MODEL).put("pushToken", pushToken);
    }

    /** Sends the request and stores the authenticator the server made. */
    public static MfaAuthenticator register(Context context, String serverUrl, String path, JSONObject body,
                                            String pushToken) throws MfaException, JSONException {
        JSONObject registered = CloudClient.post(serverUrl, path, body, false);
        AuthStorage storage = AuthStorage.getInstance(context);
        long id = CloudStore.saveRegistration(storage, CloudClient.trimSlash(serverUrl), registered, pushToken,
                context.getPackageName());
        JSONObject otp = registered.optJSONObject("otp");
        if (otp != null) {
            CloudStore.addOtpMethod(storage, id, otp.getString("serial"), registered.getString("tenant"),
                    otp.getString("seed"), otp.getInt("interval"), otp.getInt("digits"),
                    OtpAuthMethod.getBindingId(context));
        }
        return CloudStore.authenticator(context, id);
    }

    // ---- token provisioning ----

    /**
     * Provisions the token that a provisioning link ({@code mfatoken://ctkip?url=...&activationCode=...})
     * or a provisioning URL names, and adds it as an authenticator with an OTP method.
     *
     * @param password        the token's password when the server asked for one, else null
     * @param acceptUntrusted true once the user accepted the server's untrusted certificate
     */
    public static Future<MfaStatus> provisionToken(Context context, String link, String password,
                                                   boolean acceptUntrusted, AuthenticatorCallback callback) {
        return submit("provisionToken", callback, () -> MfaSecurID.getInstance(context).addAuthenticator(
                new AuthenticatorRequest(CtkipClient.provision(context, link, password, acceptUntrusted))));
    }

    // ---- sign-in challenges ----

    /**
     * Fetches the pending sign-in challenges of the user with this id (as a push names it), or of
     * every registered user when userId is null.
     */
    public static Future<MfaStatus> getAuthChallenges(Context context, String userId, AuthChallengesCallback callback) {
        return EXECUTOR.submit(() -> {
            List<AuthChallenge> found = new ArrayList<>();
            int code = MfaStatus.SUCCESS;
            AuthStorage storage = AuthStorage.getInstance(context);
            for (MfaAuthenticator a : MfaSecurID.getInstance(context).getAuthenticators()) {
                if (userId != null && (a.getUserAccount() == null || !userId.equals(a.getUserAccount().getUserId()))) {
                    continue;
                }
                try {
                    JSONArray list = call(storage, a, "challenges", new JSONObject()).getJSONArray("challenges");
                    for (int i = 0; i < list.length(); i++) {
                        found.add(PushAuthChallenge.from(list.getJSONObject(i), a.getUserAccount()));
                    }
                } catch (MfaException e) {
                    code = e.getStatus();
                } catch (JSONException e) {
                    code = INVALID_RESPONSE;
                }
            }
            int status = found.isEmpty() ? code : MfaStatus.SUCCESS;
            post(() -> {
                if (status == MfaStatus.SUCCESS) {
                    callback.onSuccess(found);
                } else {
                    callback.onError(status);
                }
            });
            return new MfaStatus(status);
        });
    }

    /**
     * Sends the user's answer to a sign-in challenge: {@link #APPROVE}, {@link #DENY},
     * {@link #CANCEL} or {@link #TIME_OUT}. A challenge that was answered or has expired gives
     * {@link #EXPIRED}.
     */
    public static Future<MfaStatus> respondToAuthChallenge(Context context, AuthChallenge challenge, int answer,
                                                           AuthChallengeResponseCallback callback) {
        return submit("respondToAuthChallenge", callback == null ? null : new AuthenticatorCallback() {
            @Override
            public void onError(int code) {
                callback.onError(code);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(com.rsa.mfasecuridlib.authenticator.Authenticator authenticator) {
                callback.onSuccess();
            }
        }, () -> {
            MfaAuthenticator a = CloudStore.authenticatorOf(context, challenge.getUserAccount());
            call(AuthStorage.getInstance(context), a, "respond",
                    new JSONObject().put("challengeId", challenge.getRefId()).put("answer", ANSWERS[answer]));
            return null;
        });
    }

    // ---- upkeep of registered authenticators ----

    /** The registered authenticators that passkeys (FIDO) are enabled for. */
    public static List<MfaAuthenticator> getFidoAuthenticators(Context context) throws MfaException {
        List<MfaAuthenticator> list = new ArrayList<>();
        for (MfaAuthenticator a : MfaSecurID.getInstance(context).getAuthenticators()) {
            if (CloudStore.isFidoEnabled(AuthStorage.getInstance(context), a)) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * Brings the authenticator's policies and passkey state up to date with the server. One the
     * server no longer knows is removed here too, and reported as {@link #NOT_FOUND}.
     */
    public static Future<MfaStatus> syncAuthenticator(Context context, MfaAuthenticator authenticator,
                                                      AuthenticatorCallback callback) {
        return submit("syncAuthenticator", callback, () -> {
            AuthStorage storage = AuthStorage.getInstance(context);
            try {
                CloudStore.saveState(storage, authenticator, call(storage, authenticator, "sync", new JSONObject()));
            } catch (MfaException e) {
                if (e.getStatus() == NOT_FOUND) {
                    CloudStore.remove(context, authenticator);
                }
                throw e;
            }
            return CloudStore.authenticator(context, CloudStore.rowId(authenticator));
        });
    }

    /** Removes the authenticator from the server, then from this device. */
    public static Future<MfaStatus> removeAuthenticator(Context context, MfaAuthenticator authenticator,
                                                        AuthenticatorCallback callback) {
        return submit("removeAuthenticator", callback, () -> {
            try {
                call(AuthStorage.getInstance(context), authenticator, "delete", new JSONObject());
            } catch (MfaException e) {
                if (e.getStatus() != NOT_FOUND) {
                    throw e;
                }
            }
            CloudStore.remove(context, authenticator);
            return authenticator;
        });
    }

    /**
     * Applies an update request: a {@link PushAuthMethodSpecification} gives the server a new push
     * token, a {@link FidoKeyAuthMethodSpecification} enables passkeys (FIDO) for the
     * authenticator.
     */
    public static Future<MfaStatus> updateAuthenticator(Context context, MfaAuthenticator authenticator,
                                                        UpdateAuthenticatorRequest request, AuthenticatorCallback callback) {
        return submit("updateAuthenticator", callback, () -> {
            AuthStorage storage = AuthStorage.getInstance(context);
            JSONObject body = new JSONObject();
            for (AuthMethodSpecification spec : request.getAuthMethodSpecifications()) {
                if (spec instanceof PushAuthMethodSpecification) {
                    body.put("pushToken", ((PushAuthMethodSpecification) spec).getPushToken());
                } else if (spec instanceof FidoKeyAuthMethodSpecification) {
                    body.put("fido", true);
                }
            }
            JSONObject state = call(storage, authenticator, "update", body);
            CloudStore.saveState(storage, authenticator, state);
            if (body.has("pushToken")) {
                CloudStore.savePushToken(storage, authenticator, body.getString("pushToken"));
            }
            return CloudStore.authenticator(context, CloudStore.rowId(authenticator));
        });
    }

    /**
     * Gives every registered authenticator's server this device's new push token. All are tried;
     * the callback gets the last error, if any.
     */
    public static Future<MfaStatus> updatePushToken(Context context, String pushToken, AuthenticatorCallback callback) {
        return submit("updatePushToken", callback, () -> {
            AuthStorage storage = AuthStorage.getInstance(context);
            MfaException failed = null;
            for (MfaAuthenticator a : MfaSecurID.getInstance(context).getAuthenticators()) {
                if (CloudStore.serverUrl(storage, a) == null) {
                    continue;
                }
                try {
                    call(storage, a, "update", new JSONObject().put("pushToken", pushToken));
                    CloudStore.savePushToken(storage, a, pushToken);
                } catch (MfaException e) {
                    failed = e;
                }
            }
            if (failed != null) {
                throw failed;
            }
            return null;
        });
    }

    /** {@link MfaAuthenticator#refreshAuthenticatorPolicies} of a registered authenticator. */
    public static Future<MfaStatus> refreshPolicies(AuthStorage storage, MfaAuthenticator authenticator,
                                                    AuthenticatorCallback callback) {
        return submit("refreshPolicies", callback, () -> {
            CloudStore.saveState(storage, authenticator, call(storage, authenticator, "sync", new JSONObject()));
            return authenticator;
        });
    }

    /** {@link AuthenticatorReporting#reportStatus} of a registered authenticator. */
    public static Future<MfaStatus> reportStatus(AuthStorage storage, MfaAuthenticator authenticator,
                                                 MfaAuthReportStatus status, AuthenticatorCallback callback) {
        return submit("reportStatus", callback, () -> {
            JSONObject body = new JSONObject();
            if (status instanceof ThreatDefendLockedStatus) {
                JSONArray threats = new JSONArray();
                for (ThreatDetails t : ((ThreatDefendLockedStatus) status).getThreatDetailsList()) {
                    threats.put(new JSONObject().put("threatId", t.threatId).put("threatName", t.threatName)
                            .put("deviceId", t.deviceId).put("timestamp", t.timestamp));
                }
                body.put("status", "LOCKED").put("threats", threats);
            } else if (status instanceof ThreatDefendInfoStatus) {
                body.put("status", "INFO").put("deviceId", ((ThreatDefendInfoStatus) status).getDeviceId());
            } else {
                body.put("status", "NORMAL");
            }
            call(storage, authenticator, "report", body);
            return authenticator;
        });
    }

    /** POSTs to the authenticator's own route on the server it was registered with. */
    static JSONObject call(AuthStorage storage, MfaAuthenticator authenticator, String action, JSONObject body)
            throws MfaException {
        String server = CloudStore.serverUrl(storage, authenticator);
        if (server == null) {
            throw new MfaException("the authenticator has no server", NOT_FOUND);
        }
        return CloudClient.post(server, "/authenticators/" + authenticator.getUniqueId() + "/" + action, body, false);
    }
}
