package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `license` table.
 */
@Entity(tableName = "license")
public class LicenseEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "authenticator_id")
    public long authenticatorId;
    @ColumnInfo(name = "master_license")
    public String masterLicense;
    @ColumnInfo(name = "customer_license")
    public String customerLicense;
    public long timestamp;
}
