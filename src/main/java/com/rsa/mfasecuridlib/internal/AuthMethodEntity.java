package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `auth_method` table. An authentication method of an authenticator (type 1 = OTP, with its token row).
 */
@Entity(tableName = "auth_method")
public class AuthMethodEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String uuid;
    @ColumnInfo(name = "authenticator_id")
    public long authenticatorId;
    public int type;
    @ColumnInfo(name = "token_id")
    public long tokenId;
    @ColumnInfo(name = "fido_id")
    public long fidoId;
}
