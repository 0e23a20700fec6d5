package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Query;

/**
 * Threat-defence licences of the authenticators.
 */
@Dao
public interface LicenseDao {
    @Query("SELECT * FROM license WHERE authenticator_id = ?")
    LicenseEntity findByAuthenticatorId(long authenticatorId);

    @Query("DELETE FROM license WHERE authenticator_id = ?")
    void deleteByAuthenticatorId(long authenticatorId);
}
