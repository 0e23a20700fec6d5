package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;

/**
 * FIDO relying parties; their queries come with the FIDO engine.
 */
@Dao
public interface FidoRelyingPartyDao {
}
