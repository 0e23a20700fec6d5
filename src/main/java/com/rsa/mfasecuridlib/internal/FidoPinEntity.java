package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `fido_pin` table.
 */
@Entity(tableName = "fido_pin")
public class FidoPinEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "fido_config_id")
    public long fidoConfigId;
    public int reties;
    public int version;
    @ColumnInfo(name = "pin_token")
    public String pinToken;
    @ColumnInfo(name = "consecutive_mismatches")
    public int consecutiveMismatches;
    @ColumnInfo(name = "pin_supported")
    public int pinSupported;
    @ColumnInfo(name = "key_agreement_prk")
    public String keyAgreementPrk;
    @ColumnInfo(name = "key_agreement_pbk")
    public String keyAgreementPbk;
    public String pin;
}
