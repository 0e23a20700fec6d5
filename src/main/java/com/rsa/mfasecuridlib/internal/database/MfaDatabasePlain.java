package com.rsa.mfasecuridlib.internal.database;

import android.content.Context;

import com.rsa.mfasecuridlib.internal.AuthenticatorEntity;
import com.rsa.mfasecuridlib.internal.TokenDao;
import com.rsa.mfasecuridlib.internal.CredentialDao;
import com.rsa.mfasecuridlib.internal.DeviceKeyEntity;
import com.rsa.mfasecuridlib.internal.UserAccountDao;
import com.rsa.mfasecuridlib.internal.ChallengeDao;
import com.rsa.mfasecuridlib.internal.FidoPinEntity;
import com.rsa.mfasecuridlib.internal.LicenseDao;
import com.rsa.mfasecuridlib.internal.ServerDao;
import com.rsa.mfasecuridlib.internal.OtpEntity;
import com.rsa.mfasecuridlib.internal.FidoConfigDao;
import com.rsa.mfasecuridlib.internal.TokenEntity;
import com.rsa.mfasecuridlib.internal.CredentialEntity;
import com.rsa.mfasecuridlib.internal.FidoRelyingPartyDao;
import com.rsa.mfasecuridlib.internal.PinPolicyDao;
import com.rsa.mfasecuridlib.internal.UserAccountEntity;
import com.rsa.mfasecuridlib.internal.VerificationDao;
import com.rsa.mfasecuridlib.internal.LicenseEntity;
import com.rsa.mfasecuridlib.internal.ServerEntity;
import com.rsa.mfasecuridlib.internal.ChallengeEntity;
import com.rsa.mfasecuridlib.internal.TransactionDao;
import com.rsa.mfasecuridlib.internal.FidoConfigEntity;
import com.rsa.mfasecuridlib.internal.FidoRelyingPartyEntity;
import com.rsa.mfasecuridlib.internal.OptionProtectedDao;
import com.rsa.mfasecuridlib.internal.PinPolicyEntity;
import com.rsa.mfasecuridlib.internal.SettingDao;
import com.rsa.mfasecuridlib.internal.EnrolledDeviceDao;
import com.rsa.mfasecuridlib.internal.FidoCredentialDao;
import com.rsa.mfasecuridlib.internal.VerificationEntity;
import com.rsa.mfasecuridlib.internal.FidoUserDao;
import com.rsa.mfasecuridlib.internal.TransactionEntity;
import com.rsa.mfasecuridlib.internal.OptionProtectedEntity;
import com.rsa.mfasecuridlib.internal.SettingEntity;
import com.rsa.mfasecuridlib.internal.UserPreferenceDao;
import com.rsa.mfasecuridlib.internal.EnrolledDeviceEntity;
import com.rsa.mfasecuridlib.internal.FidoCredentialEntity;
import com.rsa.mfasecuridlib.internal.FidoUserEntity;
import com.rsa.mfasecuridlib.internal.DeviceKeyDao;
import com.rsa.mfasecuridlib.internal.AuthenticatorDao;
import com.rsa.mfasecuridlib.internal.UserPreferenceEntity;
import com.rsa.mfasecuridlib.internal.FidoPinDao;
import com.rsa.mfasecuridlib.internal.MigrationSqlExecutor;

import d5.k_2;
import d5.x1_2;
import d5.y1_2;

import h.k1_2;

/**
 * The schema version here is 11. The migrations registered in getInstance step one version at a
 * time from 1 up to 11, with no gap. Any schema change needs a higher version and a matching
 * migration added to that list.
 */
@k_2(
        entities = {ChallengeEntity.class, AuthenticatorEntity.class, CredentialEntity.class, DeviceKeyEntity.class, EnrolledDeviceEntity.class,
                OtpEntity.class, PinPolicyEntity.class, ServerEntity.class, SettingEntity.class, TokenEntity.class,
                TransactionEntity.class, UserAccountEntity.class, UserPreferenceEntity.class, VerificationEntity.class, OptionProtectedEntity.class, FidoConfigEntity.class,
                FidoCredentialEntity.class, FidoRelyingPartyEntity.class, FidoUserEntity.class, FidoPinEntity.class, LicenseEntity.class},
        version = 11)
public abstract class MfaDatabasePlain extends y1_2 {
    // Null until the first getInstance call. That call fills it once, and every later call returns
    // the same object.
    public static MfaDatabasePlain instance;

    public abstract AuthenticatorDao getAuthenticatorDao();
    public abstract ChallengeDao getChallengeDao();
    public abstract CredentialDao getCredentialDao();
    public abstract DeviceKeyDao getDeviceKeyDao();
    public abstract EnrolledDeviceDao getEnrolledDeviceDao();
    public abstract FidoConfigDao getFidoConfigDao();
    public abstract FidoCredentialDao getFidoCredentialDao();
    public abstract FidoPinDao getFidoPinDao();
    public abstract FidoRelyingPartyDao getFidoRelyingPartyDao();
    public abstract FidoUserDao getFidoUserDao();
    public abstract LicenseDao getLicenseDao();
    public abstract OptionProtectedDao getOptionProtectedDao();
    public abstract PinPolicyDao getPinPolicyDao();
    public abstract ServerDao getServerDao();
    public abstract SettingDao getSettingDao();
    public abstract TokenDao getTokenDao();
    public abstract TransactionDao getTransactionDao();
    public abstract UserAccountDao getUserAccountDao();
    public abstract UserPreferenceDao getUserPreferenceDao();
    public abstract VerificationDao getVerificationDao();

    @k1_2
    public static final e5.b_2 MIGRATION_1_2 = new e5.b_2(1, 2) {
        @Override
        public void migrate(k5.d_2 db) {
            // SQLite's ALTER TABLE adds one column per statement, so there are two calls. Existing
            // rows get NULL in both new columns.
            db.N0("ALTER TABLE enrolled_device  ADD COLUMN sdk_version TEXT");
            db.N0("ALTER TABLE enrolled_device  ADD COLUMN app_id TEXT");
        }
    };

    @k1_2
    public static final e5.b_2 MIGRATION_2_3 = new e5.b_2(2, 3) {
        @Override
        public void migrate(k5.d_2 db) {
            // SQLite will not add a NOT NULL column without a default, so DEFAULT 0 is needed.
            // Rows that already exist read 0.
            db.N0("ALTER TABLE authenticator  ADD COLUMN pin_protected INTEGER NOT NULL DEFAULT 0");
        }
    };

    @k1_2
    public static final e5.b_2 MIGRATION_3_4 = new e5.b_2(3, 4) {
        @Override
        public void migrate(k5.d_2 db) {
            db.N0("CREATE TABLE IF NOT EXISTS option (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `fido_feature` INTEGER NOT NULL, `qrcode_feature` INTEGER NOT NULL, `defend_feature` INTEGER NOT NULL)");
        }
    };

    @k1_2
    public static final e5.b_2 MIGRATION_4_5 = new e5.b_2(4, 5) {
        @Override
        public void migrate(k5.d_2 db) {
            // The version 4 option table is dropped, not converted, so its rows are lost. Its
            // INTEGER feature columns return as TEXT in option_protected, along with a new
            // shield_feature column.
            db.N0("DROP TABLE IF EXISTS option");
            db.N0("CREATE TABLE IF NOT EXISTS option_protected (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `fido_feature` TEXT, `qrcode_feature` TEXT, `defend_feature` TEXT, `shield_feature` TEXT)");
        }
    };

    @k1_2
    public static final e5.b_2 MIGRATION_5_6 = new e5.b_2(5, 6) {
        @Override
        public void migrate(k5.d_2 db) {
            db.N0("ALTER TABLE option_protected  ADD COLUMN defend_license TEXT");
            // This NOT NULL column needs a default too, so old rows get a timestamp of 0.
            db.N0("ALTER TABLE option_protected  ADD COLUMN defend_timestamp INTEGER NOT NULL DEFAULT 0");
        }
    };

    @k1_2
    public static final e5.b_2 MIGRATION_6_7 = new e5.b_2(6, 7) {
        @Override
        public void migrate(k5.d_2 db) {
            db.N0("ALTER TABLE option_protected  ADD COLUMN defend_unlock TEXT");
        }
    };

    @k1_2
    public static final e5.b_2 MIGRATION_7_8 = new e5.b_2(7, 8) {
        @Override
        public void migrate(k5.d_2 db) {
            // Each table is dropped before it is created. With CREATE ... IF NOT EXISTS alone, a
            // leftover table with an older layout would survive unchanged. The IF EXISTS and IF
            // NOT EXISTS clauses stop either statement failing, whether or not the table is there.
            // Any rows already in these tables are discarded.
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
            db.N0("DROP TABLE IF EXISTS fido_pin");
            db.N0("CREATE TABLE IF NOT EXISTS fido_pin (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fido_config_id` INTEGER NOT NULL, `reties` INTEGER NOT NULL, `version` INTEGER NOT NULL, `pin_token` TEXT, `consecutive_mismatches` INTEGER NOT NULL, `pin_supported` INTEGER NOT NULL, `key_agreement_prk` TEXT, `key_agreement_pbk` TEXT, `pin` TEXT)");
        }
    };

    @k1_2
    public static final e5.b_2 MIGRATION_8_9 = new e5.b_2(8, 9) {
        @Override
        public void migrate(k5.d_2 db) {
            // This follows the same drop-then-create pattern as the FIDO tables, so an existing
            // license table and its rows are replaced.
            db.N0("DROP TABLE IF EXISTS license");
            db.N0("CREATE TABLE IF NOT EXISTS license (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `master_license` TEXT, `customer_license` TEXT, `timestamp` INTEGER NOT NULL)");
        }
    };

    @k1_2
    public static final e5.b_2 MIGRATION_9_10 = new e5.b_2(9, 10) {
        @Override
        public void migrate(k5.d_2 db) {
            // The NOT NULL column needs DEFAULT 0, so existing rows get 0.
            db.N0("ALTER TABLE option_protected  ADD COLUMN `fido_ble_feature` INTEGER NOT NULL DEFAULT 0");
        }
    };

    @k1_2
    public static final e5.b_2 MIGRATION_10_11 = new e5.b_2(10, 11) {
        @Override
        public void migrate(k5.d_2 db) {
            // The column is nullable, so existing server rows get NULL.
            db.N0("ALTER TABLE server  ADD COLUMN rp_url TEXT");
        }
    };

    // Synchronized so two threads arriving together cannot both build a database. Only the first
    // caller's context is used; once instance is set, later contexts are ignored.
    public static synchronized MfaDatabasePlain getInstance(Context context) {
        if (instance == null) {
            instance = x1_2.c(context, MfaDatabasePlain.class)
                    .c(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
                            MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11)
                    .e()
                    .f();
        }
        return instance;
    }
}
