package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `device` table. This device as the SDK knows it; sdk_id is the random part of the binding id.
 */
@Entity(tableName = "device")
public class DeviceEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    @ColumnInfo(name = "sdk_id")
    public String sdkId;
    public int status;
}
