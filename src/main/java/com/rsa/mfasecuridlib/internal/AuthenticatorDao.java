/*
 * Declares the Room operations on the authenticator table: insert returning the generated id,
 * update by primary key, lookup by type or id, and deletion by id.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Authenticators.
 */
@Dao
public interface AuthenticatorDao {
    @Insert
    long insert(AuthenticatorEntity entity);

    @Update
    void update(AuthenticatorEntity entity);

    @Query("SELECT * FROM authenticator WHERE type = ?")
    List<AuthenticatorEntity> getByType(int type);

    /**
     * Gives null when no row has that id.
     */
    @Query("SELECT * FROM authenticator WHERE id = ?")
    AuthenticatorEntity getById(long id);

    @Query("DELETE FROM authenticator WHERE id = ?")
    void deleteById(long id);
}
