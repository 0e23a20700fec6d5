package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `crypto_key` table. Key material of the SDK, one row per type (see PinCrypto), Base64 text.
 */
@Entity(tableName = "crypto_key")
public class CryptoKeyEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public int type;
    public String value;
    public int status;
}
