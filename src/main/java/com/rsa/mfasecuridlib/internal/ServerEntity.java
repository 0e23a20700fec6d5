/*
 * Room entity for server rows, each linked to its tenant through tenant_id; the public key is kept
 * as a string rather than bytes.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `server` table.
 */
@Entity(tableName = "server")
public class ServerEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "tenant_id")
    public long tenantId;
    public String url;
    @ColumnInfo(name = "public_key")
    public String publicKey;
    @ColumnInfo(name = "device_id")
    public long deviceId;
    @ColumnInfo(name = "rp_url")
    public String rpUrl;
}
