/*
 * Room maps each public field to the option_protected column named in its annotation. The string
 * feature fields may hold null. defendTimestamp and fidoBleFeature are primitives, so they cannot
 * represent NULL.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `option_protected` table.
 */
@Entity(tableName = "option_protected")
public class OptionProtectedEntity {
    /**
     * Left at 0, the id is assigned by SQLite on insert, because autoGenerate treats 0 as unset.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "authenticator_id")
    public long authenticatorId;
    @ColumnInfo(name = "fido_feature")
    public String fidoFeature;
    @ColumnInfo(name = "qrcode_feature")
    public String qrcodeFeature;
    @ColumnInfo(name = "defend_feature")
    public String defendFeature;
    @ColumnInfo(name = "shield_feature")
    public String shieldFeature;
    @ColumnInfo(name = "defend_license")
    public String defendLicense;
    @ColumnInfo(name = "defend_timestamp")
    public long defendTimestamp;
    @ColumnInfo(name = "defend_unlock")
    public String defendUnlock;
    @ColumnInfo(name = "fido_ble_feature")
    public int fidoBleFeature;
}
