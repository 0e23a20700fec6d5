package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;

/**
 * Shared PIN state; its queries come with the server's PIN policies.
 */
@Dao
public interface PinCommonDao {
}
