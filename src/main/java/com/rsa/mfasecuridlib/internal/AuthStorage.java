package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

/**
 * The SDK's storage: the plain database and the stores the public classes go through.
 */
public class AuthStorage {
    private static AuthStorage instance;

    public final MfaDatabasePlain database;
    public final PinPolicyStore pinPolicies;
    public final SettingsAccessor settings;
    public final UserStore userStore;
    public final TenantStore tenantStore;

    private AuthStorage(MfaDatabasePlain database) {
        this.database = database;
        pinPolicies = new PinPolicyStore(database);
        settings = new SettingsAccessor(database);
        userStore = new UserStore(database);
        tenantStore = new TenantStore(database);
    }

    /** The storage over the database of {@link MfaDatabasePlain#getInstance(Context)}. */
    public static synchronized AuthStorage getInstance(Context context) {
        MfaDatabasePlain database = MfaDatabasePlain.getInstance(context);
        if (instance == null || instance.database != database) {
            instance = new AuthStorage(database);
        }
        return instance;
    }
}
