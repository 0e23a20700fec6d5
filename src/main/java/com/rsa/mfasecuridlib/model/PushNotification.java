/*
 * Carries a push notification's data (account, reference id, whether it can be acted on, app name,
 * factor, confirmation code and method, display codes and trigger time) and flattens it to an
 * Android Parcel and back. CREATOR lets the platform rebuild instances. The actionable flag
 * travels as one byte, the confirmation method by ordinal and the display codes as one
 * comma-joined string, while the other fields are written as-is.
 */
package com.rsa.mfasecuridlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PushNotification implements Parcelable {

    public final String appName;
    public final String factor;
    public final String confirmCode;
    public final UserAccount userAccount;
    public final String refId;
    public final boolean actionable;
    public final AuthChallengeConfirmationMethodType confirmationMethod;
    public String[] confirmationDisplayCodes;
    public final String notificationTriggerTime;


    /**
     * The confirmationAdditionalArgs parameter becomes confirmationDisplayCodes; the array
     * reference is stored, not copied, so later changes by the caller show through.
     */
    public PushNotification(UserAccount userAccount, String refId, boolean actionable, String appName, String factor, String code,
                            AuthChallengeConfirmationMethodType confirmationMethod,
                            String[] confirmationAdditionalArgs,
                            String notificationTriggerTime) {
        this.userAccount = userAccount;
        this.refId = refId;
        this.actionable = actionable;
        this.appName = appName;
        this.factor = factor;
        this.confirmCode = code;
        this.confirmationMethod = confirmationMethod;
        this.confirmationDisplayCodes = confirmationAdditionalArgs;
        this.notificationTriggerTime = notificationTriggerTime;
    }

    /**
     * Read order must match writeToParcel field for field; here userAccount comes first, unlike
     * AuthChallenge, so the two layouts are not interchangeable.
     */
    public PushNotification(Parcel in) {
        userAccount = in.readParcelable(UserAccount.class.getClassLoader());
        refId = in.readString();
        // The flag is written as 1 or 0; any nonzero byte reads back as true.
        actionable = in.readByte() != 0;
        appName = in.readString();
        factor = in.readString();
        confirmCode = in.readString();
        // A null method was written as NONE's ordinal, so it returns as NONE rather than null;
        // reordering the enum constants changes what stored ordinals decode to.
        confirmationMethod = AuthChallengeConfirmationMethodType.values()[in.readInt()];
        // "a,b" splits into two codes; a null or empty array was written as null, leaving the
        // field null.
        String displayCodes = in.readString();
        if (displayCodes != null) {
            confirmationDisplayCodes = displayCodes.split(",");
        }
        notificationTriggerTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(userAccount, flags);
        dest.writeString(refId);
        dest.writeByte((byte) (actionable ? 1 : 0));
        dest.writeString(appName);
        dest.writeString(factor);
        dest.writeString(confirmCode);
        dest.writeInt(confirmationMethod != null ? confirmationMethod.ordinal() : AuthChallengeConfirmationMethodType.NONE.ordinal());
        dest.writeString(confirmationDisplayCodes != null && confirmationDisplayCodes.length > 0 ? TextUtils.join(",", confirmationDisplayCodes) : null);
        dest.writeString(this.notificationTriggerTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel.readParcelable and typed-array reads rebuild PushNotification instances and
     * arrays of them.
     */
    public static final Creator<PushNotification> CREATOR = new Creator<PushNotification>() {
        @Override
        public PushNotification createFromParcel(Parcel in) {
            return new PushNotification(in);
        }

        @Override
        public PushNotification[] newArray(int size) {
            return new PushNotification[size];
        }
    };


    public String getAppName() {
        return appName;
    }

    public String getFactor() {
        return factor;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public String getRefId() {
        return refId;
    }

    public boolean isActionable() {
        return actionable;
    }

    public String getConfirmCode() {
        return confirmCode;
    }

    public String[] getConfirmationDisplayCodes() {
        return confirmationDisplayCodes;
    }

    /**
     * Returns not the stored field but what approveConfirmationMethod yields from the method's
     * constant name and the confirmation code. confirmationMethod must be non-null here, since
     * name() is called on it; objects rebuilt from a parcel always hold at least NONE.
     */
    public AuthChallengeConfirmationMethodType getConfirmationMethod() {
        return AuthChallengeConfirmationMethodType.approveConfirmationMethod(confirmationMethod.name(), getConfirmCode());
    }

    public String getNotificationTriggerTime() {
        return notificationTriggerTime;
    }
}
