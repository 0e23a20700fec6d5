package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `authenticator` table. An authenticator: its uuid, friendly name, type (1 = MFA, 3 = FIDO) and whether its OTP seed is
 * protected by the OTP-protection PIN.
 */
@Entity(tableName = "authenticator")
public class AuthenticatorEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String uuid;
    @ColumnInfo(name = "friendly_name")
    public String friendlyName;
    public int type;
    @ColumnInfo(name = "pin_protected")
    public int pinProtected;
}
