/*
 * Room DAO for the token table; insert returns the new row id, and each lookup gives the first
 * matching row or null.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

/**
 * OTP tokens.
 */
@Dao
public interface TokenDao {
    @Insert
    long insert(TokenEntity entity);

    /**
     * Finds the row to change by the entity's id; an id with no row changes nothing.
     */
    @Update
    void update(TokenEntity entity);

    @Query("SELECT * FROM token WHERE id = ?")
    TokenEntity getById(long id);

    @Query("SELECT * FROM token WHERE serial_number = ?")
    TokenEntity findBySerialNumber(String serialNumber);

    @Query("DELETE FROM token WHERE id = ?")
    void deleteById(long id);
}
