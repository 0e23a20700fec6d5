/*
 * Holds one authentication challenge (reference id, account, application name, type, confirmation
 * code and method, display codes and trigger time) and flattens it to and from an Android Parcel.
 * Concrete subclasses supply updateUserAccount, which receives a new account; userAccount and
 * confirmationDisplayCodes are the only non-final fields.
 */
package com.rsa.mfasecuridlib.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public abstract class AuthChallenge implements Parcelable {

    public final String refId;
    public UserAccount userAccount;
    public final String applicationName;
    public final AuthChallengeType authChallengeType;
    public final String confirmationCode;
    public String[] confirmationDisplayCodes;
    public final AuthChallengeConfirmationMethodType confirmationMethod;
    public final String notificationTriggerTime;


    public AuthChallenge(String refId,
                         UserAccount userAccount,
                         String applicationName,
                         AuthChallengeType authChallengeType,
                         String confirmationCode,
                         AuthChallengeConfirmationMethodType confirmationMethod,
                         String[] confirmationDisplayCodes,
                         String notificationTriggerTime) {
        this.refId = refId;
        this.userAccount = userAccount;
        this.applicationName = applicationName;
        this.authChallengeType = authChallengeType;
        this.confirmationCode = confirmationCode;
        this.confirmationMethod = confirmationMethod;
        this.confirmationDisplayCodes = confirmationDisplayCodes;
        this.notificationTriggerTime = notificationTriggerTime;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field on
     * one side without the other misaligns every later read.
     */
    public AuthChallenge(Parcel parcel) {
        refId = parcel.readString();
        userAccount = parcel.readParcelable(UserAccount.class.getClassLoader());
        applicationName = parcel.readString();
        // The type travels as its constant name, so valueOf restores it; writeToParcel calls
        // name() on it, so the type must be non-null to be parceled.
        authChallengeType = AuthChallengeType.valueOf(parcel.readString());
        confirmationCode = parcel.readString();
        // The method travels as an ordinal, so reordering or inserting constants in
        // AuthChallengeConfirmationMethodType changes what older parcels decode to; a null method
        // was written as NONE and comes back as NONE.
        confirmationMethod = AuthChallengeConfirmationMethodType.values()[parcel.readInt()];
        // Display codes arrive as one comma-joined string: {"12","34"} was written as "12,34" and
        // splits back into two entries, while a null or empty array was written as null and leaves
        // the field null. A code that itself contains a comma comes back split in two.
        String displayCodes = parcel.readString();
        if (displayCodes != null) {
            confirmationDisplayCodes = displayCodes.split(",");
        }
        notificationTriggerTime = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(refId);
        dest.writeParcelable(userAccount, flags);
        dest.writeString(applicationName);
        dest.writeString(authChallengeType.name());
        dest.writeString(confirmationCode);
        dest.writeInt(confirmationMethod != null ? confirmationMethod.ordinal() : AuthChallengeConfirmationMethodType.NONE.ordinal());
        dest.writeString(confirmationDisplayCodes != null && confirmationDisplayCodes.length > 0 ? TextUtils.join(",", confirmationDisplayCodes) : null);
        dest.writeString(notificationTriggerTime);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public AuthChallengeType getAuthChallengeType() {
        return authChallengeType;
    }

    public abstract boolean updateUserAccount(UserAccount userAccount, Context context);

    public UserAccount getUserAccount() { return userAccount; }

    public String getRefId() {
        return refId;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public String[] getConfirmationDisplayCodes() {
        return confirmationDisplayCodes;
    }

    public AuthChallengeConfirmationMethodType getConfirmationMethod() {
        return confirmationMethod;
    }

    public String getNotificationTriggerTime() {
        return notificationTriggerTime;
    }


    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
