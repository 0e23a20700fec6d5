/*
 * Room data-access interface that looks up or deletes option_protected rows by authenticator id,
 * with the SQL given in each annotation.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Query;

/**
 * Feature switches of the authenticators.
 */
@Dao
public interface OptionProtectedDao {
    @Query("SELECT * FROM option_protected WHERE authenticator_id = ?")
    OptionProtectedEntity findByAuthenticatorId(long authenticatorId);

    @Query("DELETE FROM option_protected WHERE authenticator_id = ?")
    void deleteByAuthenticatorId(long authenticatorId);
}
