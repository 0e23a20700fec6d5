package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `fido_config` table.
 */
@Entity(tableName = "fido_config")
public class FidoConfigEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "authenticator_id")
    public long authenticatorId;
    public String aaguid;
    public String version;
    @ColumnInfo(name = "attestation_prk")
    public String attestationPrk;
}
