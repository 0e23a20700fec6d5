package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

/**
 * The tenants of the users.
 */
public class TenantStore {
    public final MfaDatabasePlain database;

    public TenantStore(MfaDatabasePlain database) {
        this.database = database;
    }

    /** @return The tenant with this server-side tenant id (as QR codes name it), or null. */
    public TenantRecord findTenant(String tenantId) {
        return database.userDao().findTenant(tenantId);
    }

    /** @return The tenant with this row id (as {@link UserRecord#tenantId} holds it), or null. */
    public TenantRecord findTenant(long id) {
        return database.userDao().findTenantById(id);
    }
}
