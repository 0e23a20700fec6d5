package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `token` table. An OTP token: seed, code length, interval (seconds) and HMAC algorithm (1 = SHA-1, 2 = SHA-256,
 * 3 = SHA-512), PIN type (0 = none, 1 = PIN mixed into the code), dates in epoch milliseconds.
 */
@Entity(tableName = "token")
public class TokenEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "serial_number")
    public String serialNumber;
    public String nickname;
    @ColumnInfo(name = "expiration_date")
    public long expirationDate;
    @ColumnInfo(name = "pin_type")
    public int pinType;
    public int interval;
    public int length;
    @ColumnInfo(name = "root_seed")
    public byte[] rootSeed;
    @ColumnInfo(name = "otp_mode")
    public int otpMode;
    @ColumnInfo(name = "device_binding_data")
    public String deviceBindingData;
    public int algorithm;
    public long birthdate;
    @ColumnInfo(name = "max_tx_count")
    public int maxTxCount;
    @ColumnInfo(name = "signature_count")
    public int signatureCount;
    @ColumnInfo(name = "last_tx_time")
    public long lastTxTime;
    @ColumnInfo(name = "device_compliance")
    public int deviceCompliance;
    public int disabled;
    @ColumnInfo(name = "token_hash")
    public byte[] tokenHash;
}
