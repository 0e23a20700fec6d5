package com.rsa.mfasecuridlib.model.report;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 *
 * This class is <b>not</b> thread safe.
 */

@SuppressWarnings("UnusedDeclaration")
public class ThreatDetails implements Parcelable {

    public String threatId;
    public String threatName;
    public String deviceId;
    public long timestamp;

    /**
     * @param threatId the threat Id
     * @param threatName the threat name
     * @param deviceId the device ID where the threat resides
     * @param timestamp the threat detection time
     */
    public ThreatDetails(String threatId, String threatName, String deviceId, long timestamp) {
        this.threatId = threatId;
        this.threatName = threatName;
        this.deviceId = deviceId;
        this.timestamp = timestamp;
    }

    /**
     * Get the threat id.
     *
     * @return threatId - The threat Id
     */
    public String getThreatId() {
        return threatId;
    }

    /**
     * Get the threat name.
     *
     * @return threatName - The threat name
     */
    public String getThreatName() {
        return threatName;
    }

    /**
     * Get the device id for this threat.
     *
     * @return deviceId - The device Id where the threats reside
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get the time when the threat was detected.
     *
     * @return timestamp - The threat detection time
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns 0 because the parcel holds only strings and a long, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the parcel format. The Parcel constructor must read in the same
     * order, or the values land in the wrong fields.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(threatId);
        dest.writeString(threatName);
        dest.writeString(deviceId);
        dest.writeLong(timestamp);
    }

    /**
     * Android reads parcels back through a public static field named CREATOR, so this field must
     * keep that name and modifier.
     */
    public static final Creator<ThreatDetails> CREATOR = new Creator<ThreatDetails>() {
        public ThreatDetails createFromParcel(Parcel in) {
            return new ThreatDetails(in);
        }

        public ThreatDetails[] newArray(int size) {
            return new ThreatDetails[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote. A null string written there comes back as null.
     */
    public ThreatDetails(Parcel in) {
        threatId = in.readString();
        threatName = in.readString();
        deviceId = in.readString();
        timestamp = in.readLong();
    }
}
