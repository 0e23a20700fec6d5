package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;

/**
 * FIDO credentials; their queries come with the FIDO engine.
 */
@Dao
public interface FidoCredentialDao {
}
