package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `setting` table. An SDK setting, found by id (8 = OTP protection configured, "1" or "0").
 */
@Entity(tableName = "setting")
public class SettingEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public int type;
    public String value;
    public int status;
}
