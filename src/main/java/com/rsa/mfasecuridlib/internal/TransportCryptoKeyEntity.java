/*
 * Room entity whose public fields map to the transport_crypto_key columns named by @ColumnInfo; an
 * id of 0 on insert lets SQLite generate the row id.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `transport_crypto_key` table.
 */
@Entity(tableName = "transport_crypto_key")
public class TransportCryptoKeyEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "server_id")
    public long serverId;
    @ColumnInfo(name = "server_key")
    public String serverKey;
    @ColumnInfo(name = "transport_key")
    public String transportKey;
    @ColumnInfo(name = "security_id")
    public String securityId;
}
