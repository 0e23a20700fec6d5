package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;

/**
 * FIDO configuration; its queries come with the FIDO engine.
 */
@Dao
public interface FidoConfigDao {
}
