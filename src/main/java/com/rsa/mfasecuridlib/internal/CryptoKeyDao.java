/*
 * Room access to the crypto_key table: insert a row, read a row by type, and delete every row of a
 * type.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

/**
 * The SDK's key material.
 */
@Dao
public interface CryptoKeyDao {
    @Insert
    long insert(CryptoKeyEntity entity);

    @Query("SELECT * FROM crypto_key WHERE type = ?")
    CryptoKeyEntity findByType(int type);

    @Query("DELETE FROM crypto_key WHERE type = ?")
    void deleteByType(int type);
}
