package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;

/**
 * FIDO client PIN; its queries come with the FIDO engine.
 */
@Dao
public interface FidoPinDao {
}
