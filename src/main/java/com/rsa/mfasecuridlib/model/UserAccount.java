package com.rsa.mfasecuridlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The account an authenticator or a challenge belongs to: the tenant's name, the user's id within
 * it and the user's e-mail address. Any of them may be null or empty.
 */
public class UserAccount implements Parcelable {
    private final String tenant;
    private final String userId;
    private final String email;

    public UserAccount(String tenant, String userId) {
        this(tenant, userId, null);
    }

    public UserAccount(String tenant, String userId, String email) {
        this.tenant = tenant;
        this.userId = userId;
        this.email = email;
    }

    protected UserAccount(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public String getTenant() {
        return tenant;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tenant);
        dest.writeString(userId);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserAccount> CREATOR = new Creator<UserAccount>() {
        @Override
        public UserAccount createFromParcel(Parcel in) {
            return new UserAccount(in);
        }

        @Override
        public UserAccount[] newArray(int size) {
            return new UserAccount[size];
        }
    };
}
