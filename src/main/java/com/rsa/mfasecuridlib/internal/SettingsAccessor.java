package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

/**
 * The SDK's settings; rows are read through {@code database.settingDao()}.
 */
public class SettingsAccessor {
    /** Id of the setting that holds "1" while OTP protection is configured, else "0". */
    public static final int OTP_PROTECTION_CONFIGURED = 8;

    public final MfaDatabasePlain database;

    public SettingsAccessor(MfaDatabasePlain database) {
        this.database = database;
    }

    public void insert(SettingEntity entity) {
        database.settingDao().insert(entity);
    }

    public void update(SettingEntity entity) {
        database.settingDao().update(entity);
    }
}
