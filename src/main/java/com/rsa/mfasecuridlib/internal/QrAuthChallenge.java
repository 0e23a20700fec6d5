package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.os.Parcel;

import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeConfirmationMethodType;
import com.rsa.mfasecuridlib.model.AuthChallengeType;
import com.rsa.mfasecuridlib.model.UserAccount;

/**
 * A challenge read from a QR code: its payload and extra data for the answer to the server, the
 * user it is for (null until known), and where it came from (2 = QR code). The user row is not
 * parcelled; a parcelled copy finds it again through {@link #updateUserAccount}.
 */
public class QrAuthChallenge extends AuthChallenge {
    public final String payload;
    public final String extraData;
    public UserRecord user;
    public final int source;

    public QrAuthChallenge(String refId, UserAccount userAccount, String payload, AuthChallengeType authChallengeType,
                           String confirmationCode, AuthChallengeConfirmationMethodType confirmationMethod,
                           String[] confirmationDisplayCodes, String extraData, UserRecord user, int source,
                           String notificationTriggerTime) {
        super(refId, userAccount, null, authChallengeType, confirmationCode, confirmationMethod,
                confirmationDisplayCodes, notificationTriggerTime);
        this.payload = payload;
        this.extraData = extraData;
        this.user = user;
        this.source = source;
    }

    protected QrAuthChallenge(Parcel parcel) {
        super(parcel);
        payload = parcel.readString();
        extraData = parcel.readString();
        source = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(payload);
        dest.writeString(extraData);
        dest.writeInt(source);
    }

    /**
     * Puts the challenge on the given account (for a QR code that names only the tenant) when that
     * user is stored and belongs to the challenge's tenant.
     *
     * @return true when the account was taken.
     */
    @Override
    public boolean updateUserAccount(UserAccount account, Context context) {
        if (account == null || account.getUserId() == null) {
            return false;
        }
        AuthStorage storage = AuthStorage.getInstance(context);
        UserRecord found = storage.userStore.findUser(account.getUserId());
        TenantRecord tenant = found == null ? null : storage.tenantStore.findTenant(found.tenantId);
        if (tenant == null || (userAccount != null && userAccount.getTenant() != null
                && !userAccount.getTenant().equals(tenant.name))) {
            return false;
        }
        user = found;
        userAccount = new UserAccount(tenant.name, found.userId, found.email);
        return true;
    }

    public static final Creator<QrAuthChallenge> CREATOR = new Creator<QrAuthChallenge>() {
        @Override
        public QrAuthChallenge createFromParcel(Parcel in) {
            return new QrAuthChallenge(in);
        }

        @Override
        public QrAuthChallenge[] newArray(int size) {
            return new QrAuthChallenge[size];
        }
    };
}
