package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `fido_user` table.
 */
@Entity(tableName = "fido_user")
public class FidoUserEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "fido_rp_id")
    public long fidoRpId;
    @ColumnInfo(name = "user_id")
    public String userId;
    public String name;
    public String icon;
    @ColumnInfo(name = "display_name")
    public String displayName;
}
