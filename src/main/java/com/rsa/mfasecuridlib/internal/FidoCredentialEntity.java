package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `fido_credential` table.
 */
@Entity(tableName = "fido_credential")
public class FidoCredentialEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "rp_id")
    public long rpId;
    @ColumnInfo(name = "user_id")
    public long userId;
    @ColumnInfo(name = "credential_id")
    public String credentialId;
    @ColumnInfo(name = "credential_alg")
    public int credentialAlg;
    @ColumnInfo(name = "attestation_alg")
    public int attestationAlg;
    public long counter;
    @ColumnInfo(name = "cred_random")
    public String credRandom;
    @ColumnInfo(name = "resident_key")
    public int residentKey;
    @ColumnInfo(name = "created_date")
    public long createdDate;
    @ColumnInfo(name = "cred_protect")
    public int credProtect;
}
