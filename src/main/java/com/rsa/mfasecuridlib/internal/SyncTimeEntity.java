/*
 * Room maps each public field to a sync_time column; a field without @ColumnInfo, such as
 * differencee, keeps its field name as its column name.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `sync_time` table.
 */
@Entity(tableName = "sync_time")
public class SyncTimeEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "server_id")
    public long serverId;
    @ColumnInfo(name = "server_time")
    public String serverTime;
    @ColumnInfo(name = "device_time")
    public String deviceTime;
    public long differencee;
}
