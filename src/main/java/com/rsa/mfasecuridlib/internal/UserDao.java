/*
 * Room DAO that reads and deletes rows of the user and tenant tables; each lookup gives the first
 * match or null.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Query;

/**
 * Users and their tenants (the tenant table has no DAO of its own).
 */
@Dao
public interface UserDao {
    @Query("SELECT * FROM user WHERE user_id = ?")
    UserRecord findUser(String userId);

    @Query("SELECT * FROM user WHERE authenticator_id = ?")
    UserRecord findByAuthenticatorId(long authenticatorId);

    @Query("DELETE FROM user WHERE authenticator_id = ?")
    void deleteByAuthenticatorId(long authenticatorId);

    @Query("SELECT * FROM tenant WHERE tenant_id = ?")
    TenantRecord findTenant(String tenantId);

    @Query("SELECT * FROM tenant WHERE id = ?")
    TenantRecord findTenantById(long id);

    /**
     * Removes every tenant whose row id no user's tenant_id holds, for example after
     * deleteByAuthenticatorId has removed a tenant's last user.
     */
    @Query("DELETE FROM tenant WHERE id NOT IN (SELECT tenant_id FROM user)")
    void deleteUnusedTenants();
}
