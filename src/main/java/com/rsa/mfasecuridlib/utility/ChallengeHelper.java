package com.rsa.mfasecuridlib.utility;

import android.content.Context;
import android.net.Uri;

import com.rsa.mfasecuridlib.internal.AuthStorage;
import com.rsa.mfasecuridlib.internal.EncodingUtil;
import com.rsa.mfasecuridlib.internal.JsonUtil;
import com.rsa.mfasecuridlib.internal.Logger;
import com.rsa.mfasecuridlib.internal.PushMessage;
import com.rsa.mfasecuridlib.internal.QrAuthChallenge;
import com.rsa.mfasecuridlib.internal.QrCodeData;
import com.rsa.mfasecuridlib.internal.TenantRecord;
import com.rsa.mfasecuridlib.internal.UserRecord;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeConfirmationMethodType;
import com.rsa.mfasecuridlib.model.AuthChallengeType;
import com.rsa.mfasecuridlib.model.PushNotification;
import com.rsa.mfasecuridlib.model.UserAccount;

/**
 * This class provides some ways to parse challenge.
 *
 *
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ChallengeHelper {
    public AuthStorage store;

    /**
     * Parses the QR code content into an actionable challenge.
     *
     * @param qrData   The QR code content.
     * @param codeName The code parameter of the QR data.
     * @return An Authentication challenge. Null if the QR code content was not well formed.
     */
    public AuthChallenge parseQRCode(String qrData, String codeName) {
        // Every rejection below returns null rather than throwing, so callers must check the
        // result.
        Logger.debug("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "start");
        String data = null;
        String qrEncoded = null;
        Uri uri = Uri.parse(qrData);
        if (uri != null) {

            String host = uri.getHost();
            // With no code name given, the parameter is read from "qrData".
            if (codeName == null) {
                Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "code param is null");
                codeName = "qrData";
            }

            //In some cases QR Code data is not encoded in base notation.
            if (host == null) {
                Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "host is null");
                // Without a host, the whole input is the payload. Decoding is attempted, and if it
                // fails the raw text is parsed as JSON.
                data = qrData;
                qrEncoded = EncodingUtil.decode(qrData, true);
                if (qrEncoded == null) {
                    Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "decoded data is null");
                    data = qrData;
                } else {
                    data = qrEncoded;
                }
            } else {
                // With a host, the named query parameter must decode; if it is missing or does not
                // decode, the code is rejected. It is read only here: a hostless text such as raw
                // JSON parses as an opaque URI, which has no query parameters.
                qrEncoded = uri.getQueryParameter(codeName);
                data = EncodingUtil.decode(qrEncoded, true);
                if (data == null) {
                    Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "decoded data is null");
                    return null;
                }
            }

            // The JSON must parse and carry a tenantId; anything else is rejected.
            QrCodeData qrCode = JsonUtil.fromJson(data, QrCodeData.class);
            if (qrCode != null && qrCode.tenantId != null) {
                Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "json is parsed");
            } else {
                Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "json is invalid");
                return null;
            }

            // If uid is available in qrcode, try to get the real user.
            // Otherwise try to get the tenant from the tenant id only.
            UserRecord user = store.userStore.findUser(qrCode.uid);
            TenantRecord userTenant = null;
            UserAccount account = null;
            // An empty uid counts as missing. The account then gets the QR tenant's name and no
            // user id.
            if (qrCode.uid == null || qrCode.uid.length() <= 0) {
                userTenant = store.tenantStore.findTenant(qrCode.tenantId);
                if (userTenant == null) {
                    Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "user is missing from QR" +
                            " code and tenant doesn't match");
                    return null;
                }
                account = new UserAccount(userTenant.name, null);
            } else {
                if (user == null) {
                    Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "user is null");
                    return null;
                }

                // Both the user's own tenant and the tenant named in the QR code must exist.
                userTenant = store.tenantStore.findTenant(user.tenantId);
                TenantRecord tenant = store.tenantStore.findTenant(qrCode.tenantId);
                if (userTenant == null || tenant == null) {
                    Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "tenant is null");
                    return null;
                }

                // A QR code naming a tenant other than the user's is rejected.
                if (userTenant.id != tenant.id) {
                    Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "tenant doesn't match");
                    return null;
                }
                account = new UserAccount(userTenant.name, user.userId);
            }

            // QR challenges are always created as UPRequired.
            return new QrAuthChallenge(qrCode.challengeId, account, qrCode.payload, AuthChallengeType.UPRequired, null,
                    null, null, qrCode.extraData, user, 2, null);
        }
        Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parseQRCode", "uri is null");
        return null;
    }

    /**
     * Parses the push notification into an actionable challenge.
     *
     * @param message The push notification message.
     * @return An authentication challenge. Null if the push notification message was not well
     * formed.
     */
    public PushNotification parsePushNotification(String message) {
        Logger.debug("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parsePushNotification", "start");
        if (message == null) {
            Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parsePushNotification", "push notification message is null");
            return null;
        }

        PushMessage json = JsonUtil.fromJson(message, PushMessage.class);
        if (json == null) {
            Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parsePushNotification", "json can't be parsed");
            return null;
        }

        // challengeId, uid and payload are mandatory. The remaining fields may be null and are
        // passed through.
        if (json.challengeId == null || json.uid == null || json.payload == null) {
            Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parsePushNotification", "push notification is not correct");
            return null;
        }

        // Looks the user up through the DAO directly. An unknown uid rejects the message.
        UserRecord user = store.userStore.database.userDao().findUser(json.uid);
        if (user == null) {
            Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parsePushNotification", "no user found for this push notification");
            return null;
        }

        TenantRecord tenant = store.tenantStore.findTenant(user.tenantId);
        if (tenant == null) {
            Logger.warning("com.rsa.mfasecuridlib.utility.ChallengeHelper", "parsePushNotification", "no tenant found for this push notification");
            return null;
        }

        // The match ignores case. A null or any other approvalMode gives false, because
        // equalsIgnoreCase(null) returns false.
        boolean backgroundUnlockEnabled = "APPROVE_WITH_UNLOCK".equalsIgnoreCase(json.approvalMode);
        UserAccount account = new UserAccount(tenant.name, user.userId);
        return new PushNotification(account,
                json.challengeId,
                backgroundUnlockEnabled,
                json.details,
                json.payload,
                json.confirmationValue,
                AuthChallengeConfirmationMethodType.approveConfirmationMethod(json.confirmationMethod, json.confirmationValue),
                json.sourceInfo,
                json.requestInfo);
    }

    public ChallengeHelper(Context context) {
        // The storage is taken from the given context once and used by every parse call.
        store = AuthStorage.getInstance(context);
    }

}
