package com.rsa.mfasecuridlib.internal;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the `fido_relying_party` table.
 */
@Entity(tableName = "fido_relying_party")
public class FidoRelyingPartyEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "rp_id")
    public String rpId;
    public String name;
    public String icon;
}
