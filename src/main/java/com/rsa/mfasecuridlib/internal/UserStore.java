package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

/**
 * The users of the authenticators.
 */
public class UserStore {
    public final MfaDatabasePlain database;

    public UserStore(MfaDatabasePlain database) {
        this.database = database;
    }

    /** @return The user with this server-side user id, or null. */
    public UserRecord findUser(String userId) {
        return database.userDao().findUser(userId);
    }
}
