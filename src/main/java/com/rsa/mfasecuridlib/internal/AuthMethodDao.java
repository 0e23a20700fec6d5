/*
 * Declares the Room operations on the auth_method table: insert one row and get its generated id,
 * and list or delete every row of one authenticator.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * Authentication methods of the authenticators.
 */
@Dao
public interface AuthMethodDao {
    @Insert
    long insert(AuthMethodEntity entity);

    @Query("SELECT * FROM auth_method WHERE authenticator_id = ?")
    List<AuthMethodEntity> getByAuthenticatorId(long authenticatorId);

    @Query("DELETE FROM auth_method WHERE authenticator_id = ?")
    void deleteByAuthenticatorId(long authenticatorId);
}
