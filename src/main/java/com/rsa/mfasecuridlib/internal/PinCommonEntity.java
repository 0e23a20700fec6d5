/*
 * Holds one Room-mapped row: a generated id, a retry count and raw bytes.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `pin_common` table.
 */
@Entity(tableName = "pin_common")
public class PinCommonEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "retry_attempts")
    public int retryAttempts;
    /**
     * Without ColumnInfo, the column takes the field name, share.
     */
    public byte[] share;
}
