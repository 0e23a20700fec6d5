package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `enrolled_device` table.
 */
@Entity(tableName = "enrolled_device")
public class EnrolledDeviceEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "user_id")
    public long userId;
    public String name;
    @ColumnInfo(name = "os_version")
    public String osVersion;
    @ColumnInfo(name = "push_token")
    public String pushToken;
    @ColumnInfo(name = "force_update")
    public int forceUpdate;
    @ColumnInfo(name = "app_version")
    public String appVersion;
    @ColumnInfo(name = "sdk_version")
    public String sdkVersion;
    @ColumnInfo(name = "app_id")
    public String appId;
}
