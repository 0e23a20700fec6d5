package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `tenant` table. A tenant; tenant_id is the server's id of it, named by QR codes.
 */
@Entity(tableName = "tenant")
public class TenantRecord {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public String alias;
    @ColumnInfo(name = "tenant_id")
    public String tenantId;
}
