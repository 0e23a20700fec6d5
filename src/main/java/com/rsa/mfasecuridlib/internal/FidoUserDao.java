package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;

/**
 * FIDO users; their queries come with the FIDO engine.
 */
@Dao
public interface FidoUserDao {
}
