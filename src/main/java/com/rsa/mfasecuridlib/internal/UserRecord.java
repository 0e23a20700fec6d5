package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `user` table. A user of an authenticator; tenant_id is the row id of its tenant.
 */
@Entity(tableName = "user")
public class UserRecord {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "authenticator_id")
    public long authenticatorId;
    @ColumnInfo(name = "tenant_id")
    public long tenantId;
    @ColumnInfo(name = "user_id")
    public String userId;
    public String email;
    @ColumnInfo(name = "account_state")
    public String accountState;
}
