/*
 * Room queries on pin_policy keyed by authenticator id.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Query;

/**
 * PIN policies of the authenticators.
 */
@Dao
public interface PinPolicyDao {
    /**
     * Returns null when no row matches, else only the first matching row.
     */
    @Query("SELECT * FROM pin_policy WHERE authenticator_id = ?")
    PinPolicyEntity findByAuthenticatorId(long authenticatorId);

    @Query("DELETE FROM pin_policy WHERE authenticator_id = ?")
    void deleteByAuthenticatorId(long authenticatorId);
}
