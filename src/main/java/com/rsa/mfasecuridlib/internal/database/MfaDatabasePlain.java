/*
 * Declares the Room database that maps 21 entity classes to SQLite tables at schema version 11. It
 * exposes one abstract DAO accessor per data area, which Room implements in generated code, and
 * holds hand-written migrations that carry an older on-device file forward one version at a time.
 * getInstance builds the database once and caches it in a shared static field. It registers every
 * migration, so Room can chain them from whatever version is stored up to 11. Each migration's SQL
 * must leave tables exactly matching the entity definitions, because Room checks the schema after
 * upgrading and refuses to open the database otherwise.
 */
package com.rsa.mfasecuridlib.internal.database;

import android.content.Context;

import com.rsa.mfasecuridlib.internal.AuthMethodDao;
import com.rsa.mfasecuridlib.internal.AuthMethodEntity;
import com.rsa.mfasecuridlib.internal.AuthenticatorDao;
import com.rsa.mfasecuridlib.internal.AuthenticatorEntity;
import com.rsa.mfasecuridlib.internal.CryptoKeyDao;
import com.rsa.mfasecuridlib.internal.CryptoKeyEntity;
import com.rsa.mfasecuridlib.internal.DeviceDao;
import com.rsa.mfasecuridlib.internal.DeviceEntity;
import com.rsa.mfasecuridlib.internal.EnrolledDeviceDao;
import com.rsa.mfasecuridlib.internal.EnrolledDeviceEntity;
import com.rsa.mfasecuridlib.internal.FidoConfigDao;
import com.rsa.mfasecuridlib.internal.FidoConfigEntity;
import com.rsa.mfasecuridlib.internal.FidoCredentialDao;
import com.rsa.mfasecuridlib.internal.FidoCredentialEntity;
import com.rsa.mfasecuridlib.internal.FidoPinDao;
import com.rsa.mfasecuridlib.internal.FidoPinEntity;
import com.rsa.mfasecuridlib.internal.FidoRelyingPartyDao;
import com.rsa.mfasecuridlib.internal.FidoRelyingPartyEntity;
import com.rsa.mfasecuridlib.internal.FidoUserDao;
import com.rsa.mfasecuridlib.internal.FidoUserEntity;
import com.rsa.mfasecuridlib.internal.LicenseDao;
import com.rsa.mfasecuridlib.internal.LicenseEntity;
import com.rsa.mfasecuridlib.internal.MigrationSqlExecutor;
import com.rsa.mfasecuridlib.internal.OptionProtectedDao;
import com.rsa.mfasecuridlib.internal.OptionProtectedEntity;
import com.rsa.mfasecuridlib.internal.PinCommonDao;
import com.rsa.mfasecuridlib.internal.PinCommonEntity;
import com.rsa.mfasecuridlib.internal.PinPolicyDao;
import com.rsa.mfasecuridlib.internal.PinPolicyEntity;
import com.rsa.mfasecuridlib.internal.ServerDao;
import com.rsa.mfasecuridlib.internal.ServerEntity;
import com.rsa.mfasecuridlib.internal.SettingDao;
import com.rsa.mfasecuridlib.internal.SettingEntity;
import com.rsa.mfasecuridlib.internal.SyncTimeDao;
import com.rsa.mfasecuridlib.internal.SyncTimeEntity;
import com.rsa.mfasecuridlib.internal.TenantRecord;
import com.rsa.mfasecuridlib.internal.TokenDao;
import com.rsa.mfasecuridlib.internal.TokenEntity;
import com.rsa.mfasecuridlib.internal.TransportCryptoKeyDao;
import com.rsa.mfasecuridlib.internal.TransportCryptoKeyEntity;
import com.rsa.mfasecuridlib.internal.UserDao;
import com.rsa.mfasecuridlib.internal.UserRecord;

import androidx.annotation.VisibleForTesting;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Changing any entity's columns requires raising version and adding a Migration from the old
 * number to the new one, registered in getInstance; without it Room cannot open an existing file
 * stored at the older version, since no destructive fallback is configured.
 */
@Database(
        entities = {AuthenticatorEntity.class, AuthMethodEntity.class, CryptoKeyEntity.class, DeviceEntity.class, EnrolledDeviceEntity.class,
                PinCommonEntity.class, PinPolicyEntity.class, ServerEntity.class, SettingEntity.class, SyncTimeEntity.class,
                TenantRecord.class, TokenEntity.class, TransportCryptoKeyEntity.class, UserRecord.class, OptionProtectedEntity.class,
                FidoConfigEntity.class, FidoCredentialEntity.class, FidoRelyingPartyEntity.class, FidoUserEntity.class, FidoPinEntity.class, LicenseEntity.class},
        version = 11)
public abstract class MfaDatabasePlain extends RoomDatabase {
    // Cached singleton; null until the first getInstance call builds it, then returned by every
    // later call.
    public static MfaDatabasePlain instance;

    // Room generates the implementations of these accessors, which is why the class is abstract
    // and is only ever obtained through Room's builder.
    public abstract AuthMethodDao authMethodDao();
    public abstract AuthenticatorDao authenticatorDao();
    public abstract CryptoKeyDao cryptoKeyDao();
    public abstract DeviceDao deviceDao();
    public abstract EnrolledDeviceDao enrolledDeviceDao();
    public abstract FidoConfigDao fidoConfigDao();
    public abstract FidoCredentialDao fidoCredentialDao();
    public abstract FidoPinDao fidoPinDao();
    public abstract FidoRelyingPartyDao fidoRelyingPartyDao();
    public abstract FidoUserDao fidoUserDao();
    public abstract LicenseDao licenseDao();
    public abstract OptionProtectedDao optionProtectedDao();
    public abstract PinCommonDao pinCommonDao();
    public abstract PinPolicyDao pinPolicyDao();
    public abstract ServerDao serverDao();
    public abstract SettingDao settingDao();
    public abstract SyncTimeDao syncTimeDao();
    public abstract TokenDao tokenDao();
    public abstract TransportCryptoKeyDao transportCryptoKeyDao();
    public abstract UserDao userDao();

    // Existing enrolled_device rows get NULL in both new columns, since they are nullable TEXT
    // with no default.
    @VisibleForTesting
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE enrolled_device  ADD COLUMN sdk_version TEXT");
            db.execSQL("ALTER TABLE enrolled_device  ADD COLUMN app_id TEXT");
        }
    };

    // SQLite only lets ALTER TABLE add a NOT NULL column when a default is given; DEFAULT 0 fills
    // every existing authenticator row with 0.
    @VisibleForTesting
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE authenticator  ADD COLUMN pin_protected INTEGER NOT NULL DEFAULT 0");
        }
    };

    // Creates option empty; the 4→5 step drops it again, so a file passing through both ends up
    // without this table.
    @VisibleForTesting
    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS option (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `fido_feature` INTEGER NOT NULL, `qrcode_feature` INTEGER NOT NULL, `defend_feature` INTEGER NOT NULL)");
        }
    };

    @VisibleForTesting
    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // Dropping option discards any rows it held; nothing is copied into option_protected,
            // whose feature columns are nullable TEXT instead of INTEGER NOT NULL.
            db.execSQL("DROP TABLE IF EXISTS option");
            db.execSQL("CREATE TABLE IF NOT EXISTS option_protected (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `fido_feature` TEXT, `qrcode_feature` TEXT, `defend_feature` TEXT, `shield_feature` TEXT)");
        }
    };

    // defend_license is nullable and starts as NULL in old rows; defend_timestamp is NOT NULL, so
    // it needs DEFAULT 0, which existing rows receive.
    @VisibleForTesting
    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE option_protected  ADD COLUMN defend_license TEXT");
            db.execSQL("ALTER TABLE option_protected  ADD COLUMN defend_timestamp INTEGER NOT NULL DEFAULT 0");
        }
    };

    // One nullable TEXT column; rows from version 6 read NULL for defend_unlock.
    @VisibleForTesting
    public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE option_protected  ADD COLUMN defend_unlock TEXT");
        }
    };

    // Each FIDO table is dropped before being created, so any earlier form of it is discarded with
    // its rows and CREATE IF NOT EXISTS always builds the current definition; each drop must stay
    // ahead of its create.
    @VisibleForTesting
    public static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            MigrationSqlExecutor.execute(db,
                    //fido_config
                    "DROP TABLE IF EXISTS fido_config",
                    "CREATE TABLE IF NOT EXISTS fido_config (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `aaguid` TEXT, `version` TEXT, `attestation_prk` TEXT)",
                    //fido_credential
                    "DROP TABLE IF EXISTS fido_credential",
                    "CREATE TABLE IF NOT EXISTS fido_credential (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rp_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `credential_id` TEXT, `credential_alg` INTEGER NOT NULL, `attestation_alg` INTEGER NOT NULL, `counter` INTEGER NOT NULL, `cred_random` TEXT, `resident_key` INTEGER NOT NULL, `created_date` INTEGER NOT NULL, `cred_protect` INTEGER NOT NULL)"
            );
            MigrationSqlExecutor.execute(db,
                    //fido_relying_party
                    "DROP TABLE IF EXISTS fido_relying_party",
                    "CREATE TABLE IF NOT EXISTS fido_relying_party (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rp_id` TEXT, `name` TEXT, `icon` TEXT)",
                    //fido_user
                    "DROP TABLE IF EXISTS fido_user",
                    "CREATE TABLE IF NOT EXISTS fido_user (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fido_rp_id` INTEGER NOT NULL, `user_id` TEXT, `name` TEXT, `icon` TEXT, `display_name` TEXT)"
            );
            //fido_pin
            db.execSQL("DROP TABLE IF EXISTS fido_pin");
            // Column names here, including reties, must match what FidoPinEntity declares exactly,
            // because Room compares the resulting table with the entity when the upgrade finishes.
            db.execSQL("CREATE TABLE IF NOT EXISTS fido_pin (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fido_config_id` INTEGER NOT NULL, `reties` INTEGER NOT NULL, `version` INTEGER NOT NULL, `pin_token` TEXT, `consecutive_mismatches` INTEGER NOT NULL, `pin_supported` INTEGER NOT NULL, `key_agreement_prk` TEXT, `key_agreement_pbk` TEXT, `pin` TEXT)");
        }
    };

    // license is recreated empty, so an upgrade passing through 8→9 loses any license rows stored
    // at version 8.
    @VisibleForTesting
    public static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS license");
            db.execSQL("CREATE TABLE IF NOT EXISTS license (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `master_license` TEXT, `customer_license` TEXT, `timestamp` INTEGER NOT NULL)");
        }
    };

    // Adds a NOT NULL INTEGER to option_protected with DEFAULT 0, so rows from version 9 read 0
    // for fido_ble_feature.
    @VisibleForTesting
    public static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE option_protected  ADD COLUMN `fido_ble_feature` INTEGER NOT NULL DEFAULT 0");
        }
    };

    // rp_url is nullable TEXT; existing server rows read NULL until written.
    @VisibleForTesting
    public static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE server  ADD COLUMN rp_url TEXT");
        }
    };

    // synchronized makes concurrent first calls build only one database; later calls return the
    // cached object and ignore the context they pass. The name "mfasecurid" selects the on-disk
    // file, so changing it would open a new empty database and leave stored data behind.
    public static synchronized MfaDatabasePlain getInstance(Context context) {
        if (instance == null) {
            // Room picks a path through the registered steps starting at the stored version; for
            // example, a file at version 8 runs 8→9, 9→10 and 10→11 in that order. A fresh install
            // creates all tables from the entities at version 11 and runs no migration.
            // allowMainThreadQueries lifts Room's check that otherwise throws when a query runs on
            // the main thread.
            instance = Room.databaseBuilder(context, MfaDatabasePlain.class, "mfasecurid")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
                            MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11)
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
