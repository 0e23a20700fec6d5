/*
 * Room entity for pin_policy; the column names set here are the strings PinPolicyDao_Impl reads
 * back by name, so renaming one means changing both.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `pin_policy` table. The PIN policy an authenticator received from its server.
 */
@Entity(tableName = "pin_policy")
public class PinPolicyEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    /**
     * Key the DAO looks up and deletes by; nothing here stops several rows sharing it.
     */
    @ColumnInfo(name = "authenticator_id")
    public long authenticatorId;
    @ColumnInfo(name = "pin_required")
    public int pinRequired;
    @ColumnInfo(name = "pin_min_length")
    public int pinMinLength;
    @ColumnInfo(name = "pending_disablement")
    public int pendingDisablement;
    @ColumnInfo(name = "pending_enablement")
    public int pendingEnablement;
    @ColumnInfo(name = "policy_sync_expiration")
    public long policySyncExpiration;
}
