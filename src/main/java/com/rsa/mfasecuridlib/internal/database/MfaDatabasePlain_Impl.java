/*
 * Creates, drops, checks and empties twenty-one SQLite tables for a Room database, and hands out
 * one cached DAO per entity. Room's open helper drives the delegate built in createOpenHelper. It
 * calls createAllTables for a fresh file and dropAllTables for a destructive migration. It calls
 * onValidateSchema to compare each live table with the expected shape, and onOpen, which stores
 * the connection and starts change tracking. The same table names appear in the create, drop,
 * check, tracker and clear steps, so adding or renaming a table means editing all five in step.
 * DAO getters share this object as their lock and keep each instance in a volatile field.
 */
package com.rsa.mfasecuridlib.internal.database;

import com.rsa.mfasecuridlib.internal.SchemaMismatchMessages;
import com.rsa.mfasecuridlib.internal.FidoCredentialDao;
import com.rsa.mfasecuridlib.internal.AuthMethodDao;
import com.rsa.mfasecuridlib.internal.TableInfoColumns;
import com.rsa.mfasecuridlib.internal.SyncTimeDao_Impl;
import com.rsa.mfasecuridlib.internal.FidoConfigDao;
import com.rsa.mfasecuridlib.internal.CryptoKeyDao;
import com.rsa.mfasecuridlib.internal.SettingDao;
import com.rsa.mfasecuridlib.internal.PinCommonDao;
import com.rsa.mfasecuridlib.internal.FidoCredentialDao_Impl;
import com.rsa.mfasecuridlib.internal.AuthMethodDao_Impl;
import com.rsa.mfasecuridlib.internal.FidoRelyingPartyDao;
import com.rsa.mfasecuridlib.internal.FidoPinDao;
import com.rsa.mfasecuridlib.internal.UserDao;
import com.rsa.mfasecuridlib.internal.FidoConfigDao_Impl;
import com.rsa.mfasecuridlib.internal.CryptoKeyDao_Impl;
import com.rsa.mfasecuridlib.internal.SettingDao_Impl;
import com.rsa.mfasecuridlib.internal.PinCommonDao_Impl;
import com.rsa.mfasecuridlib.internal.TransportCryptoKeyDao;
import com.rsa.mfasecuridlib.internal.FidoRelyingPartyDao_Impl;
import com.rsa.mfasecuridlib.internal.OptionProtectedDao;
import com.rsa.mfasecuridlib.internal.FidoPinDao_Impl;
import com.rsa.mfasecuridlib.internal.UserDao_Impl;
import com.rsa.mfasecuridlib.internal.LicenseDao;
import com.rsa.mfasecuridlib.internal.PinPolicyDao;
import com.rsa.mfasecuridlib.internal.TransportCryptoKeyDao_Impl;
import com.rsa.mfasecuridlib.internal.EnrolledDeviceDao;
import com.rsa.mfasecuridlib.internal.FidoUserDao;
import com.rsa.mfasecuridlib.internal.ServerDao;
import com.rsa.mfasecuridlib.internal.OptionProtectedDao_Impl;
import com.rsa.mfasecuridlib.internal.LicenseDao_Impl;
import com.rsa.mfasecuridlib.internal.PinPolicyDao_Impl;
import com.rsa.mfasecuridlib.internal.EnrolledDeviceDao_Impl;
import com.rsa.mfasecuridlib.internal.FidoUserDao_Impl;
import com.rsa.mfasecuridlib.internal.TokenDao;
import com.rsa.mfasecuridlib.internal.ServerDao_Impl;
import com.rsa.mfasecuridlib.internal.DeviceDao;
import com.rsa.mfasecuridlib.internal.TokenDao_Impl;
import com.rsa.mfasecuridlib.internal.AuthenticatorDao;
import com.rsa.mfasecuridlib.internal.DeviceDao_Impl;
import com.rsa.mfasecuridlib.internal.SyncTimeDao;
import com.rsa.mfasecuridlib.internal.MigrationSqlExecutor;
import com.rsa.mfasecuridlib.internal.AuthenticatorDao_Impl;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database over MfaDatabasePlain that answers each abstract DAO getter with a lazily
 * built implementation. It also supplies the schema hooks RoomDatabase needs to open, check, track
 * and wipe the store.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MfaDatabasePlain_Impl extends MfaDatabasePlain {
  // Each DAO field starts null and is filled on the first call to its getter, then reused for the
  // life of this database. The fields are volatile so a thread that skips the lock still sees a
  // fully built DAO. Without volatile, it could see a reference published before construction
  // finished.
  public volatile AuthenticatorDao _authenticatorDao;

  public volatile CryptoKeyDao _cryptoKeyDao;

  public volatile AuthMethodDao _authMethodDao;

  public volatile DeviceDao _deviceDao;

  public volatile EnrolledDeviceDao _enrolledDeviceDao;

  public volatile PinCommonDao _pinCommonDao;

  public volatile PinPolicyDao _pinPolicyDao;

  public volatile ServerDao _serverDao;

  public volatile SettingDao _settingDao;

  public volatile SyncTimeDao _syncTimeDao;

  public volatile TokenDao _tokenDao;

  public volatile TransportCryptoKeyDao _transportCryptoKeyDao;

  public volatile UserDao _userDao;

  public volatile OptionProtectedDao _optionProtectedDao;

  public volatile FidoConfigDao _fidoConfigDao;

  public volatile FidoCredentialDao _fidoCredentialDao;

  public volatile FidoRelyingPartyDao _fidoRelyingPartyDao;

  public volatile FidoUserDao _fidoUserDao;

  public volatile FidoPinDao _fidoPinDao;

  // Cache for the license DAO, filled under the shared lock by licenseDao() and read without the
  // lock on later calls.
  public volatile LicenseDao _licenseDao;

  // Builds the SupportSQLiteOpenHelper that Room opens the file through. Every schema step for
  // this database runs through the delegate callbacks defined inside this method, whenever the
  // helper first opens a connection.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 11 given to the delegate is the schema version this code expects. The first string after
    // the delegate is the identity hash, the same one stored in room_master_table by
    // createAllTables. The second is the legacy hash that RoomOpenHelper uses as a fallback when
    // comparing an existing file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(11) {
      // Runs on a brand-new database, and again after dropAllTables during a destructive
      // migration. Every statement uses IF NOT EXISTS, so a table that already exists is left
      // untouched rather than failing the whole create.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Passes four table definitions at a time to the helper. Every table has an INTEGER
        // PRIMARY KEY AUTOINCREMENT id. Because of AUTOINCREMENT, SQLite never reuses an id within
        // a table, even after the row holding it is deleted.
        MigrationSqlExecutor.execute(db, "CREATE TABLE IF NOT EXISTS `authenticator` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `friendly_name` TEXT, `type` INTEGER NOT NULL, `pin_protected` INTEGER NOT NULL)", "CREATE TABLE IF NOT EXISTS `auth_method` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `authenticator_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `token_id` INTEGER NOT NULL, `fido_id` INTEGER NOT NULL)", "CREATE TABLE IF NOT EXISTS `crypto_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `value` TEXT, `status` INTEGER NOT NULL)", "CREATE TABLE IF NOT EXISTS `device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `sdk_id` TEXT, `status` INTEGER NOT NULL)");
        // Column types and NOT NULL flags here must match the column descriptions in
        // onValidateSchema exactly. For example, pin_common's share is a nullable BLOB in both
        // places. A change made in only one place makes validation fail on the next open.
        MigrationSqlExecutor.execute(db, "CREATE TABLE IF NOT EXISTS `enrolled_device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `name` TEXT, `os_version` TEXT, `push_token` TEXT, `force_update` INTEGER NOT NULL, `app_version` TEXT, `sdk_version` TEXT, `app_id` TEXT)", "CREATE TABLE IF NOT EXISTS `pin_common` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `retry_attempts` INTEGER NOT NULL, `share` BLOB)", "CREATE TABLE IF NOT EXISTS `pin_policy` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `pin_required` INTEGER NOT NULL, `pin_min_length` INTEGER NOT NULL, `pending_disablement` INTEGER NOT NULL, `pending_enablement` INTEGER NOT NULL, `policy_sync_expiration` INTEGER NOT NULL)", "CREATE TABLE IF NOT EXISTS `server` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tenant_id` INTEGER NOT NULL, `url` TEXT, `public_key` TEXT, `device_id` INTEGER NOT NULL, `rp_url` TEXT)");
        // The token table has the widest schema, eighteen columns. root_seed and token_hash are
        // the only BLOB columns in that table. Both are nullable, while every INTEGER column
        // besides the key is declared NOT NULL.
        MigrationSqlExecutor.execute(db, "CREATE TABLE IF NOT EXISTS `setting` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `value` TEXT, `status` INTEGER NOT NULL)", "CREATE TABLE IF NOT EXISTS `sync_time` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_id` INTEGER NOT NULL, `server_time` TEXT, `device_time` TEXT, `differencee` INTEGER NOT NULL)", "CREATE TABLE IF NOT EXISTS `tenant` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `alias` TEXT, `tenant_id` TEXT)", "CREATE TABLE IF NOT EXISTS `token` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serial_number` TEXT, `nickname` TEXT, `expiration_date` INTEGER NOT NULL, `pin_type` INTEGER NOT NULL, `interval` INTEGER NOT NULL, `length` INTEGER NOT NULL, `root_seed` BLOB, `otp_mode` INTEGER NOT NULL, `device_binding_data` TEXT, `algorithm` INTEGER NOT NULL, `birthdate` INTEGER NOT NULL, `max_tx_count` INTEGER NOT NULL, `signature_count` INTEGER NOT NULL, `last_tx_time` INTEGER NOT NULL, `device_compliance` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `token_hash` BLOB)");
        // option_protected mixes nullable TEXT feature columns with two NOT NULL integers,
        // defend_timestamp and fido_ble_feature. An insert that leaves either of those integers
        // unset would fail the constraint.
        MigrationSqlExecutor.execute(db, "CREATE TABLE IF NOT EXISTS `transport_crypto_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_id` INTEGER NOT NULL, `server_key` TEXT, `transport_key` TEXT, `security_id` TEXT)", "CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `tenant_id` INTEGER NOT NULL, `user_id` TEXT, `email` TEXT, `account_state` TEXT)", "CREATE TABLE IF NOT EXISTS `option_protected` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `fido_feature` TEXT, `qrcode_feature` TEXT, `defend_feature` TEXT, `shield_feature` TEXT, `defend_license` TEXT, `defend_timestamp` INTEGER NOT NULL, `defend_unlock` TEXT, `fido_ble_feature` INTEGER NOT NULL)", "CREATE TABLE IF NOT EXISTS `fido_config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `aaguid` TEXT, `version` TEXT, `attestation_prk` TEXT)");
        // The four tables here finish the batched creates. fido_credential has eleven columns, and
        // cred_random is its only nullable TEXT column besides credential_id.
        MigrationSqlExecutor.execute(db, "CREATE TABLE IF NOT EXISTS `fido_credential` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rp_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `credential_id` TEXT, `credential_alg` INTEGER NOT NULL, `attestation_alg` INTEGER NOT NULL, `counter` INTEGER NOT NULL, `cred_random` TEXT, `resident_key` INTEGER NOT NULL, `created_date` INTEGER NOT NULL, `cred_protect` INTEGER NOT NULL)", "CREATE TABLE IF NOT EXISTS `fido_relying_party` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rp_id` TEXT, `name` TEXT, `icon` TEXT)", "CREATE TABLE IF NOT EXISTS `fido_user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fido_rp_id` INTEGER NOT NULL, `user_id` TEXT, `name` TEXT, `icon` TEXT, `display_name` TEXT)", "CREATE TABLE IF NOT EXISTS `fido_pin` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fido_config_id` INTEGER NOT NULL, `reties` INTEGER NOT NULL, `version` INTEGER NOT NULL, `pin_token` TEXT, `consecutive_mismatches` INTEGER NOT NULL, `pin_supported` INTEGER NOT NULL, `key_agreement_prk` TEXT, `key_agreement_pbk` TEXT, `pin` TEXT)");
        // The license table is run on its own with execSQL, since it is the single table left
        // after the groups of four. That brings the total to twenty-one created tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `license` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `master_license` TEXT, `customer_license` TEXT, `timestamp` INTEGER NOT NULL)");
        // room_master_table holds the identity hash that Room checks when opening an existing
        // file. It is created last, after every data table exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // A fixed primary key together with INSERT OR REPLACE keeps exactly one row in
        // room_master_table. Running the create path again overwrites the hash instead of adding a
        // second row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '83030c084d007c2909d77449a71ff07f')");
      }

      // Called for a destructive migration. It removes every data table so that createAllTables
      // can rebuild them empty. All rows in these tables are lost.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // The drop order matches the create order, four tables per helper call. IF EXISTS keeps
        // the drop from failing when a table was never created in an older file.
        MigrationSqlExecutor.execute(db, "DROP TABLE IF EXISTS `authenticator`", "DROP TABLE IF EXISTS `auth_method`", "DROP TABLE IF EXISTS `crypto_key`", "DROP TABLE IF EXISTS `device`");
        MigrationSqlExecutor.execute(db, "DROP TABLE IF EXISTS `enrolled_device`", "DROP TABLE IF EXISTS `pin_common`", "DROP TABLE IF EXISTS `pin_policy`", "DROP TABLE IF EXISTS `server`");
        MigrationSqlExecutor.execute(db, "DROP TABLE IF EXISTS `setting`", "DROP TABLE IF EXISTS `sync_time`", "DROP TABLE IF EXISTS `tenant`", "DROP TABLE IF EXISTS `token`");
        MigrationSqlExecutor.execute(db, "DROP TABLE IF EXISTS `transport_crypto_key`", "DROP TABLE IF EXISTS `user`", "DROP TABLE IF EXISTS `option_protected`", "DROP TABLE IF EXISTS `fido_config`");
        MigrationSqlExecutor.execute(db, "DROP TABLE IF EXISTS `fido_credential`", "DROP TABLE IF EXISTS `fido_relying_party`", "DROP TABLE IF EXISTS `fido_user`", "DROP TABLE IF EXISTS `fido_pin`");
        // The last table, license, is dropped alone, mirroring how it was created.
        db.execSQL("DROP TABLE IF EXISTS `license`");
        // mCallbacks is null when no RoomDatabase.Callback was registered, so the check skips
        // notification rather than throwing.
        if (mCallbacks != null) {
          // The size is read once before the loop. Each registered callback learns of the wipe
          // only after all twenty-one tables are gone, in registration order.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Runs after the tables are created on a fresh database. It only forwards to the registered
      // callbacks, so any seeding they do sees the empty schema.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs on every open after creation or migration has finished. The order matters: the
      // connection is stored and tracking is set up before user callbacks run, so callbacks can
      // already query through the database.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Saving the connection in mDatabase is what lets RoomDatabase run queries and
        // transactions for the DAOs. Until this line runs, the database has no open connection to
        // use.
        mDatabase = db;
        // Sets up the invalidation tracker on this connection. DAO writes to any of the tables
        // listed in createInvalidationTracker can then notify observers.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before any migration steps. It removes FTS content-sync triggers so a migration can
      // rebuild tables without stale triggers firing. It runs even though no shadow tables are
      // registered here.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Runs after migrations complete. It is left empty because no FTS triggers need to be
      // recreated for this schema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Builds the expected TableInfo for each table in turn, reads the live shape with
      // TableInfo.read, and compares the two. It returns at the first mismatch, so tables later in
      // the order are not checked once one has failed.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The map size matches the column count, 5 here. The last column is added by the helper
        // call below, so the four direct puts plus that call fill exactly five entries.
        final HashMap<String, TableInfo.Column> _columnsAuthenticator = new HashMap<String, TableInfo.Column>(5);
        // Column arguments are name, declared type, notNull, primary-key position, default value
        // and origin. The id column is the only one with primary-key position 1, and every other
        // column uses 0.
        _columnsAuthenticator.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        // uuid is declared plain TEXT without NOT NULL, so it is described with notNull false. The
        // INTEGER type column below it is NOT NULL and therefore gets true.
        _columnsAuthenticator.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
        _columnsAuthenticator.put("friendly_name", new TableInfo.Column("friendly_name", "TEXT", false, 0, null, 1));
        _columnsAuthenticator.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        // The helper receives the map, the final column and a zero. The set it returns is what
        // this table passes as its foreign-key set to TableInfo, so the comparison depends on that
        // returned set.
        final HashSet _foreignKeysAuthenticator = TableInfoColumns.putLastColumn(_columnsAuthenticator, "pin_protected", new TableInfo.Column("pin_protected", "INTEGER", true, 0, null, 1), 0);
        // No indices are declared for this table. An empty index set is the expected value.
        final HashSet<TableInfo.Index> _indicesAuthenticator = new HashSet<TableInfo.Index>(0);
        // The expected description pairs the table name with its columns, foreign keys and
        // indices. These four parts are what equals compares against the live table.
        final TableInfo _infoAuthenticator = new TableInfo("authenticator", _columnsAuthenticator, _foreignKeysAuthenticator, _indicesAuthenticator);
        final TableInfo _existingAuthenticator = TableInfo.read(db, "authenticator");
        // A single difference fails the check, whether in a column's type, nullability, key
        // position or default. For example, a file whose authenticator table lacks pin_protected
        // would have four columns against the five expected, and the check returns false.
        if (!_infoAuthenticator.equals(_existingAuthenticator)) {
          // The message lists the expected and the found descriptions side by side for the failing
          // table. RoomOpenHelper turns a false result into an error instead of opening a
          // mismatched schema.
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("authenticator(com.rsa.mfasecuridlib.internal.database.entity.AuthenticatorEntity).\n Expected:\n", _infoAuthenticator, "\n Found:\n", _existingAuthenticator));
        }
        // auth_method expects six columns. authenticator_id, type, token_id and fido_id are all
        // NOT NULL integers, so rows must set each of them, even to zero.
        final HashMap<String, TableInfo.Column> _columnsAuthMethod = new HashMap<String, TableInfo.Column>(6);
        _columnsAuthMethod.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAuthMethod.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
        _columnsAuthMethod.put("authenticator_id", new TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsAuthMethod.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsAuthMethod.put("token_id", new TableInfo.Column("token_id", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAuthMethod = TableInfoColumns.putLastColumn(_columnsAuthMethod, "fido_id", new TableInfo.Column("fido_id", "INTEGER", true, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesAuthMethod = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAuthMethod = new TableInfo("auth_method", _columnsAuthMethod, _foreignKeysAuthMethod, _indicesAuthMethod);
        final TableInfo _existingAuthMethod = TableInfo.read(db, "auth_method");
        if (!_infoAuthMethod.equals(_existingAuthMethod)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("auth_method(com.rsa.mfasecuridlib.internal.database.entity.AuthMethodEntity).\n Expected:\n", _infoAuthMethod, "\n Found:\n", _existingAuthMethod));
        }
        // crypto_key expects four columns: a NOT NULL type and status around a nullable TEXT
        // value. It has the same layout as the setting table further down.
        final HashMap<String, TableInfo.Column> _columnsCryptoKey = new HashMap<String, TableInfo.Column>(4);
        _columnsCryptoKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsCryptoKey.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsCryptoKey.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysCryptoKey = TableInfoColumns.putLastColumn(_columnsCryptoKey, "status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesCryptoKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCryptoKey = new TableInfo("crypto_key", _columnsCryptoKey, _foreignKeysCryptoKey, _indicesCryptoKey);
        final TableInfo _existingCryptoKey = TableInfo.read(db, "crypto_key");
        if (!_infoCryptoKey.equals(_existingCryptoKey)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("crypto_key(com.rsa.mfasecuridlib.internal.database.entity.CryptoKeyEntity).\n Expected:\n", _infoCryptoKey, "\n Found:\n", _existingCryptoKey));
        }
        // The device table expects two nullable TEXT columns, name and sdk_id, and a NOT NULL
        // integer status.
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(4);
        _columnsDevice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsDevice.put("sdk_id", new TableInfo.Column("sdk_id", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysDevice = TableInfoColumns.putLastColumn(_columnsDevice, "status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevice = new TableInfo("device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableInfo _existingDevice = TableInfo.read(db, "device");
        if (!_infoDevice.equals(_existingDevice)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("device(com.rsa.mfasecuridlib.internal.database.entity.DeviceEntity).\n Expected:\n", _infoDevice, "\n Found:\n", _existingDevice));
        }
        // enrolled_device has nine columns. Only id, user_id and force_update are NOT NULL, so the
        // six TEXT columns may be null in stored rows.
        final HashMap<String, TableInfo.Column> _columnsEnrolledDevice = new HashMap<String, TableInfo.Column>(9);
        _columnsEnrolledDevice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsEnrolledDevice.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
        _columnsEnrolledDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsEnrolledDevice.put("os_version", new TableInfo.Column("os_version", "TEXT", false, 0, null, 1));
        _columnsEnrolledDevice.put("push_token", new TableInfo.Column("push_token", "TEXT", false, 0, null, 1));
        _columnsEnrolledDevice.put("force_update", new TableInfo.Column("force_update", "INTEGER", true, 0, null, 1));
        _columnsEnrolledDevice.put("app_version", new TableInfo.Column("app_version", "TEXT", false, 0, null, 1));
        _columnsEnrolledDevice.put("sdk_version", new TableInfo.Column("sdk_version", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysEnrolledDevice = TableInfoColumns.putLastColumn(_columnsEnrolledDevice, "app_id", new TableInfo.Column("app_id", "TEXT", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesEnrolledDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEnrolledDevice = new TableInfo("enrolled_device", _columnsEnrolledDevice, _foreignKeysEnrolledDevice, _indicesEnrolledDevice);
        final TableInfo _existingEnrolledDevice = TableInfo.read(db, "enrolled_device");
        if (!_infoEnrolledDevice.equals(_existingEnrolledDevice)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("enrolled_device(com.rsa.mfasecuridlib.internal.database.entity.EnrolledDeviceEntity).\n Expected:\n", _infoEnrolledDevice, "\n Found:\n", _existingEnrolledDevice));
        }
        // pin_common is the smallest table: id, a NOT NULL retry_attempts, and the nullable BLOB
        // share added by the helper call.
        final HashMap<String, TableInfo.Column> _columnsPinCommon = new HashMap<String, TableInfo.Column>(3);
        _columnsPinCommon.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPinCommon.put("retry_attempts", new TableInfo.Column("retry_attempts", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPinCommon = TableInfoColumns.putLastColumn(_columnsPinCommon, "share", new TableInfo.Column("share", "BLOB", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesPinCommon = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPinCommon = new TableInfo("pin_common", _columnsPinCommon, _foreignKeysPinCommon, _indicesPinCommon);
        final TableInfo _existingPinCommon = TableInfo.read(db, "pin_common");
        if (!_infoPinCommon.equals(_existingPinCommon)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("pin_common(com.rsa.mfasecuridlib.internal.database.entity.PinCommonEntity).\n Expected:\n", _infoPinCommon, "\n Found:\n", _existingPinCommon));
        }
        // pin_policy expects seven columns, and every one of them is a NOT NULL integer. Any
        // stored null there would be a schema mismatch rather than a data issue.
        final HashMap<String, TableInfo.Column> _columnsPinPolicy = new HashMap<String, TableInfo.Column>(7);
        _columnsPinPolicy.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPinPolicy.put("authenticator_id", new TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsPinPolicy.put("pin_required", new TableInfo.Column("pin_required", "INTEGER", true, 0, null, 1));
        _columnsPinPolicy.put("pin_min_length", new TableInfo.Column("pin_min_length", "INTEGER", true, 0, null, 1));
        _columnsPinPolicy.put("pending_disablement", new TableInfo.Column("pending_disablement", "INTEGER", true, 0, null, 1));
        _columnsPinPolicy.put("pending_enablement", new TableInfo.Column("pending_enablement", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPinPolicy = TableInfoColumns.putLastColumn(_columnsPinPolicy, "policy_sync_expiration", new TableInfo.Column("policy_sync_expiration", "INTEGER", true, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesPinPolicy = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPinPolicy = new TableInfo("pin_policy", _columnsPinPolicy, _foreignKeysPinPolicy, _indicesPinPolicy);
        final TableInfo _existingPinPolicy = TableInfo.read(db, "pin_policy");
        if (!_infoPinPolicy.equals(_existingPinPolicy)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("pin_policy(com.rsa.mfasecuridlib.internal.database.entity.PinPolicyEntity).\n Expected:\n", _infoPinPolicy, "\n Found:\n", _existingPinPolicy));
        }
        // For server, tenant_id and device_id are NOT NULL integers, while url, public_key and
        // rp_url are nullable TEXT.
        final HashMap<String, TableInfo.Column> _columnsServer = new HashMap<String, TableInfo.Column>(6);
        _columnsServer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsServer.put("tenant_id", new TableInfo.Column("tenant_id", "INTEGER", true, 0, null, 1));
        _columnsServer.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
        _columnsServer.put("public_key", new TableInfo.Column("public_key", "TEXT", false, 0, null, 1));
        _columnsServer.put("device_id", new TableInfo.Column("device_id", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysServer = TableInfoColumns.putLastColumn(_columnsServer, "rp_url", new TableInfo.Column("rp_url", "TEXT", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesServer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServer = new TableInfo("server", _columnsServer, _foreignKeysServer, _indicesServer);
        final TableInfo _existingServer = TableInfo.read(db, "server");
        if (!_infoServer.equals(_existingServer)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("server(com.rsa.mfasecuridlib.internal.database.entity.ServerEntity).\n Expected:\n", _infoServer, "\n Found:\n", _existingServer));
        }
        // setting repeats the crypto_key layout exactly. A change to either table's columns has to
        // be made in its own create statement and its own block here.
        final HashMap<String, TableInfo.Column> _columnsSetting = new HashMap<String, TableInfo.Column>(4);
        _columnsSetting.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSetting.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsSetting.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysSetting = TableInfoColumns.putLastColumn(_columnsSetting, "status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesSetting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSetting = new TableInfo("setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final TableInfo _existingSetting = TableInfo.read(db, "setting");
        if (!_infoSetting.equals(_existingSetting)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("setting(com.rsa.mfasecuridlib.internal.database.entity.SettingEntity).\n Expected:\n", _infoSetting, "\n Found:\n", _existingSetting));
        }
        // sync_time keeps server_time and device_time as nullable TEXT, with a NOT NULL integer as
        // its last column. The column name strings must match the create statement character for
        // character.
        final HashMap<String, TableInfo.Column> _columnsSyncTime = new HashMap<String, TableInfo.Column>(5);
        _columnsSyncTime.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSyncTime.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 0, null, 1));
        _columnsSyncTime.put("server_time", new TableInfo.Column("server_time", "TEXT", false, 0, null, 1));
        _columnsSyncTime.put("device_time", new TableInfo.Column("device_time", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysSyncTime = TableInfoColumns.putLastColumn(_columnsSyncTime, "differencee", new TableInfo.Column("differencee", "INTEGER", true, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesSyncTime = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncTime = new TableInfo("sync_time", _columnsSyncTime, _foreignKeysSyncTime, _indicesSyncTime);
        final TableInfo _existingSyncTime = TableInfo.read(db, "sync_time");
        if (!_infoSyncTime.equals(_existingSyncTime)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("sync_time(com.rsa.mfasecuridlib.internal.database.entity.SyncTimeEntity).\n Expected:\n", _infoSyncTime, "\n Found:\n", _existingSyncTime));
        }
        // tenant stores its own tenant_id as nullable TEXT. The server and user tables hold a
        // tenant_id as a NOT NULL INTEGER, so the two kinds of column are validated with different
        // types.
        final HashMap<String, TableInfo.Column> _columnsTenant = new HashMap<String, TableInfo.Column>(4);
        _columnsTenant.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTenant.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsTenant.put("alias", new TableInfo.Column("alias", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysTenant = TableInfoColumns.putLastColumn(_columnsTenant, "tenant_id", new TableInfo.Column("tenant_id", "TEXT", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesTenant = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTenant = new TableInfo("tenant", _columnsTenant, _foreignKeysTenant, _indicesTenant);
        final TableInfo _existingTenant = TableInfo.read(db, "tenant");
        if (!_infoTenant.equals(_existingTenant)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("tenant(com.rsa.mfasecuridlib.internal.database.entity.TenantEntity).\n Expected:\n", _infoTenant, "\n Found:\n", _existingTenant));
        }
        // token needs eighteen map entries: seventeen direct puts plus the final token_hash added
        // by the helper. Of these, thirteen are INTEGER, three are TEXT and two are BLOB.
        final HashMap<String, TableInfo.Column> _columnsToken = new HashMap<String, TableInfo.Column>(18);
        _columnsToken.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsToken.put("serial_number", new TableInfo.Column("serial_number", "TEXT", false, 0, null, 1));
        _columnsToken.put("nickname", new TableInfo.Column("nickname", "TEXT", false, 0, null, 1));
        _columnsToken.put("expiration_date", new TableInfo.Column("expiration_date", "INTEGER", true, 0, null, 1));
        _columnsToken.put("pin_type", new TableInfo.Column("pin_type", "INTEGER", true, 0, null, 1));
        _columnsToken.put("interval", new TableInfo.Column("interval", "INTEGER", true, 0, null, 1));
        _columnsToken.put("length", new TableInfo.Column("length", "INTEGER", true, 0, null, 1));
        _columnsToken.put("root_seed", new TableInfo.Column("root_seed", "BLOB", false, 0, null, 1));
        _columnsToken.put("otp_mode", new TableInfo.Column("otp_mode", "INTEGER", true, 0, null, 1));
        _columnsToken.put("device_binding_data", new TableInfo.Column("device_binding_data", "TEXT", false, 0, null, 1));
        _columnsToken.put("algorithm", new TableInfo.Column("algorithm", "INTEGER", true, 0, null, 1));
        _columnsToken.put("birthdate", new TableInfo.Column("birthdate", "INTEGER", true, 0, null, 1));
        _columnsToken.put("max_tx_count", new TableInfo.Column("max_tx_count", "INTEGER", true, 0, null, 1));
        _columnsToken.put("signature_count", new TableInfo.Column("signature_count", "INTEGER", true, 0, null, 1));
        _columnsToken.put("last_tx_time", new TableInfo.Column("last_tx_time", "INTEGER", true, 0, null, 1));
        _columnsToken.put("device_compliance", new TableInfo.Column("device_compliance", "INTEGER", true, 0, null, 1));
        _columnsToken.put("disabled", new TableInfo.Column("disabled", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysToken = TableInfoColumns.putLastColumn(_columnsToken, "token_hash", new TableInfo.Column("token_hash", "BLOB", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesToken = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoToken = new TableInfo("token", _columnsToken, _foreignKeysToken, _indicesToken);
        final TableInfo _existingToken = TableInfo.read(db, "token");
        if (!_infoToken.equals(_existingToken)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("token(com.rsa.mfasecuridlib.internal.database.entity.TokenEntity).\n Expected:\n", _infoToken, "\n Found:\n", _existingToken));
        }
        // transport_crypto_key expects a NOT NULL server_id followed by three nullable TEXT
        // columns, ending with security_id.
        final HashMap<String, TableInfo.Column> _columnsTransportCryptoKey = new HashMap<String, TableInfo.Column>(5);
        _columnsTransportCryptoKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTransportCryptoKey.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 0, null, 1));
        _columnsTransportCryptoKey.put("server_key", new TableInfo.Column("server_key", "TEXT", false, 0, null, 1));
        _columnsTransportCryptoKey.put("transport_key", new TableInfo.Column("transport_key", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysTransportCryptoKey = TableInfoColumns.putLastColumn(_columnsTransportCryptoKey, "security_id", new TableInfo.Column("security_id", "TEXT", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesTransportCryptoKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTransportCryptoKey = new TableInfo("transport_crypto_key", _columnsTransportCryptoKey, _foreignKeysTransportCryptoKey, _indicesTransportCryptoKey);
        final TableInfo _existingTransportCryptoKey = TableInfo.read(db, "transport_crypto_key");
        if (!_infoTransportCryptoKey.equals(_existingTransportCryptoKey)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("transport_crypto_key(com.rsa.mfasecuridlib.internal.database.entity.TransportCryptoKeyEntity).\n Expected:\n", _infoTransportCryptoKey, "\n Found:\n", _existingTransportCryptoKey));
        }
        // user expects six columns, with two NOT NULL integer links, authenticator_id and
        // tenant_id, ahead of three nullable TEXT fields.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(6);
        _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsUser.put("authenticator_id", new TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsUser.put("tenant_id", new TableInfo.Column("tenant_id", "INTEGER", true, 0, null, 1));
        _columnsUser.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
        _columnsUser.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysUser = TableInfoColumns.putLastColumn(_columnsUser, "account_state", new TableInfo.Column("account_state", "TEXT", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(db, "user");
        if (!_infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("user(com.rsa.mfasecuridlib.internal.database.entity.UserEntity).\n Expected:\n", _infoUser, "\n Found:\n", _existingUser));
        }
        // option_protected expects ten columns. Its mismatch message names OptionEntity, so an
        // error report for this table carries that entity name rather than one built from the
        // table name.
        final HashMap<String, TableInfo.Column> _columnsOptionProtected = new HashMap<String, TableInfo.Column>(10);
        _columnsOptionProtected.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsOptionProtected.put("authenticator_id", new TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsOptionProtected.put("fido_feature", new TableInfo.Column("fido_feature", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("qrcode_feature", new TableInfo.Column("qrcode_feature", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("defend_feature", new TableInfo.Column("defend_feature", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("shield_feature", new TableInfo.Column("shield_feature", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("defend_license", new TableInfo.Column("defend_license", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("defend_timestamp", new TableInfo.Column("defend_timestamp", "INTEGER", true, 0, null, 1));
        _columnsOptionProtected.put("defend_unlock", new TableInfo.Column("defend_unlock", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysOptionProtected = TableInfoColumns.putLastColumn(_columnsOptionProtected, "fido_ble_feature", new TableInfo.Column("fido_ble_feature", "INTEGER", true, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesOptionProtected = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOptionProtected = new TableInfo("option_protected", _columnsOptionProtected, _foreignKeysOptionProtected, _indicesOptionProtected);
        final TableInfo _existingOptionProtected = TableInfo.read(db, "option_protected");
        if (!_infoOptionProtected.equals(_existingOptionProtected)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("option_protected(com.rsa.mfasecuridlib.internal.database.entity.OptionEntity).\n Expected:\n", _infoOptionProtected, "\n Found:\n", _existingOptionProtected));
        }
        // fido_config expects four columns besides id: a NOT NULL authenticator_id and three
        // nullable TEXT values, ending with attestation_prk.
        final HashMap<String, TableInfo.Column> _columnsFidoConfig = new HashMap<String, TableInfo.Column>(5);
        _columnsFidoConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFidoConfig.put("authenticator_id", new TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsFidoConfig.put("aaguid", new TableInfo.Column("aaguid", "TEXT", false, 0, null, 1));
        _columnsFidoConfig.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysFidoConfig = TableInfoColumns.putLastColumn(_columnsFidoConfig, "attestation_prk", new TableInfo.Column("attestation_prk", "TEXT", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesFidoConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFidoConfig = new TableInfo("fido_config", _columnsFidoConfig, _foreignKeysFidoConfig, _indicesFidoConfig);
        final TableInfo _existingFidoConfig = TableInfo.read(db, "fido_config");
        if (!_infoFidoConfig.equals(_existingFidoConfig)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("fido_config(com.rsa.mfasecuridlib.internal.database.entity.FidoConfigEntity).\n Expected:\n", _infoFidoConfig, "\n Found:\n", _existingFidoConfig));
        }
        // fido_credential sizes its map for eleven columns. rp_id and user_id here are NOT NULL
        // integers, while fido_relying_party keeps its rp_id as TEXT, so the two are validated
        // with different types.
        final HashMap<String, TableInfo.Column> _columnsFidoCredential = new HashMap<String, TableInfo.Column>(11);
        _columnsFidoCredential.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFidoCredential.put("rp_id", new TableInfo.Column("rp_id", "INTEGER", true, 0, null, 1));
        _columnsFidoCredential.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
        _columnsFidoCredential.put("credential_id", new TableInfo.Column("credential_id", "TEXT", false, 0, null, 1));
        _columnsFidoCredential.put("credential_alg", new TableInfo.Column("credential_alg", "INTEGER", true, 0, null, 1));
        _columnsFidoCredential.put("attestation_alg", new TableInfo.Column("attestation_alg", "INTEGER", true, 0, null, 1));
        _columnsFidoCredential.put("counter", new TableInfo.Column("counter", "INTEGER", true, 0, null, 1));
        _columnsFidoCredential.put("cred_random", new TableInfo.Column("cred_random", "TEXT", false, 0, null, 1));
        _columnsFidoCredential.put("resident_key", new TableInfo.Column("resident_key", "INTEGER", true, 0, null, 1));
        _columnsFidoCredential.put("created_date", new TableInfo.Column("created_date", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysFidoCredential = TableInfoColumns.putLastColumn(_columnsFidoCredential, "cred_protect", new TableInfo.Column("cred_protect", "INTEGER", true, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesFidoCredential = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFidoCredential = new TableInfo("fido_credential", _columnsFidoCredential, _foreignKeysFidoCredential, _indicesFidoCredential);
        final TableInfo _existingFidoCredential = TableInfo.read(db, "fido_credential");
        if (!_infoFidoCredential.equals(_existingFidoCredential)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("fido_credential(com.rsa.mfasecuridlib.internal.database.entity.FidoCredentialEntity).\n Expected:\n", _infoFidoCredential, "\n Found:\n", _existingFidoCredential));
        }
        // fido_relying_party has only id as a NOT NULL column. rp_id, name and icon are all
        // nullable TEXT.
        final HashMap<String, TableInfo.Column> _columnsFidoRelyingParty = new HashMap<String, TableInfo.Column>(4);
        _columnsFidoRelyingParty.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFidoRelyingParty.put("rp_id", new TableInfo.Column("rp_id", "TEXT", false, 0, null, 1));
        _columnsFidoRelyingParty.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysFidoRelyingParty = TableInfoColumns.putLastColumn(_columnsFidoRelyingParty, "icon", new TableInfo.Column("icon", "TEXT", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesFidoRelyingParty = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFidoRelyingParty = new TableInfo("fido_relying_party", _columnsFidoRelyingParty, _foreignKeysFidoRelyingParty, _indicesFidoRelyingParty);
        final TableInfo _existingFidoRelyingParty = TableInfo.read(db, "fido_relying_party");
        if (!_infoFidoRelyingParty.equals(_existingFidoRelyingParty)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("fido_relying_party(com.rsa.mfasecuridlib.internal.database.entity.FidoRelyingPartyEntity).\n Expected:\n", _infoFidoRelyingParty, "\n Found:\n", _existingFidoRelyingParty));
        }
        // fido_user links through a NOT NULL integer fido_rp_id, and its five other columns
        // besides id are nullable TEXT.
        final HashMap<String, TableInfo.Column> _columnsFidoUser = new HashMap<String, TableInfo.Column>(6);
        _columnsFidoUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFidoUser.put("fido_rp_id", new TableInfo.Column("fido_rp_id", "INTEGER", true, 0, null, 1));
        _columnsFidoUser.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
        _columnsFidoUser.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsFidoUser.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysFidoUser = TableInfoColumns.putLastColumn(_columnsFidoUser, "display_name", new TableInfo.Column("display_name", "TEXT", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesFidoUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFidoUser = new TableInfo("fido_user", _columnsFidoUser, _foreignKeysFidoUser, _indicesFidoUser);
        final TableInfo _existingFidoUser = TableInfo.read(db, "fido_user");
        if (!_infoFidoUser.equals(_existingFidoUser)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("fido_user(com.rsa.mfasecuridlib.internal.database.entity.FidoUserEntity).\n Expected:\n", _infoFidoUser, "\n Found:\n", _existingFidoUser));
        }
        // fido_pin expects ten columns: five NOT NULL integers besides id, then four nullable TEXT
        // columns ending with pin.
        final HashMap<String, TableInfo.Column> _columnsFidoPin = new HashMap<String, TableInfo.Column>(10);
        _columnsFidoPin.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFidoPin.put("fido_config_id", new TableInfo.Column("fido_config_id", "INTEGER", true, 0, null, 1));
        _columnsFidoPin.put("reties", new TableInfo.Column("reties", "INTEGER", true, 0, null, 1));
        _columnsFidoPin.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
        _columnsFidoPin.put("pin_token", new TableInfo.Column("pin_token", "TEXT", false, 0, null, 1));
        _columnsFidoPin.put("consecutive_mismatches", new TableInfo.Column("consecutive_mismatches", "INTEGER", true, 0, null, 1));
        _columnsFidoPin.put("pin_supported", new TableInfo.Column("pin_supported", "INTEGER", true, 0, null, 1));
        _columnsFidoPin.put("key_agreement_prk", new TableInfo.Column("key_agreement_prk", "TEXT", false, 0, null, 1));
        _columnsFidoPin.put("key_agreement_pbk", new TableInfo.Column("key_agreement_pbk", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysFidoPin = TableInfoColumns.putLastColumn(_columnsFidoPin, "pin", new TableInfo.Column("pin", "TEXT", false, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesFidoPin = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFidoPin = new TableInfo("fido_pin", _columnsFidoPin, _foreignKeysFidoPin, _indicesFidoPin);
        final TableInfo _existingFidoPin = TableInfo.read(db, "fido_pin");
        if (!_infoFidoPin.equals(_existingFidoPin)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("fido_pin(com.rsa.mfasecuridlib.internal.database.entity.FidoPinEntity).\n Expected:\n", _infoFidoPin, "\n Found:\n", _existingFidoPin));
        }
        // license is checked last, matching its position in the create and drop steps. A mismatch
        // here is only reached when all twenty earlier tables matched.
        final HashMap<String, TableInfo.Column> _columnsLicense = new HashMap<String, TableInfo.Column>(5);
        _columnsLicense.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsLicense.put("authenticator_id", new TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsLicense.put("master_license", new TableInfo.Column("master_license", "TEXT", false, 0, null, 1));
        _columnsLicense.put("customer_license", new TableInfo.Column("customer_license", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysLicense = TableInfoColumns.putLastColumn(_columnsLicense, "timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1), 0);
        final HashSet<TableInfo.Index> _indicesLicense = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLicense = new TableInfo("license", _columnsLicense, _foreignKeysLicense, _indicesLicense);
        final TableInfo _existingLicense = TableInfo.read(db, "license");
        if (!_infoLicense.equals(_existingLicense)) {
          return new RoomOpenHelper.ValidationResult(false, SchemaMismatchMessages.format("license(com.rsa.mfasecuridlib.internal.database.entity.LicenseEntity).\n Expected:\n", _infoLicense, "\n Found:\n", _existingLicense));
        }
        // Reached only when every table matched its expected description. No message is needed, so
        // it passes null.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "83030c084d007c2909d77449a71ff07f", "670af9e3887e4c578593f6529e442f37");
    // The configuration takes the context and file name from Room's DatabaseConfiguration and
    // installs the RoomOpenHelper as the callback. That callback is how the delegate above gets
    // invoked on open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the configuration decides which SQLite implementation backs the helper.
    // This class only supplies its configuration.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    // Opening is lazy. No tables are touched until the returned helper first hands out a database.
    return _helper;
  }

  // Supplies the tracker that tells observers which tables changed after a write. It needs the
  // full list of table names, because a table left off the list would never notify anyone of
  // changes.
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // The empty map means no FTS shadow tables need to be mapped to a content table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // No database views are declared, so no view needs to be mapped to the tables behind it.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These twenty-one names match the tables in createAllTables. Writes to any of them can
    // trigger invalidation.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "authenticator","auth_method","crypto_key","device","enrolled_device","pin_common","pin_policy","server","setting","sync_time","tenant","token","transport_crypto_key","user","option_protected","fido_config","fido_credential","fido_relying_party","fido_user","fido_pin","license");
  }

  // Removes every row from every table but keeps the schema. AUTOINCREMENT counters in
  // sqlite_sequence are not reset by DELETE, so ids of later inserts continue from the old highest
  // value instead of starting at 1.
  @Override
  public void clearAllTables() {
    // Fails fast when called on the main thread, since deleting from all tables and vacuuming can
    // block for a long time.
    super.assertNotMainThread();
    // Getting the writable database opens the file, running creation or migration first if needed.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All the deletes share one transaction. If any DELETE throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back every table, so no table is left cleared while
      // others still hold data.
      super.beginTransaction();
      // The delete order has no effect on the outcome, because the schema declares no foreign keys
      // that would tie one table's rows to another's.
      _db.execSQL("DELETE FROM `authenticator`");
      _db.execSQL("DELETE FROM `auth_method`");
      _db.execSQL("DELETE FROM `crypto_key`");
      _db.execSQL("DELETE FROM `device`");
      _db.execSQL("DELETE FROM `enrolled_device`");
      _db.execSQL("DELETE FROM `pin_common`");
      _db.execSQL("DELETE FROM `pin_policy`");
      _db.execSQL("DELETE FROM `server`");
      _db.execSQL("DELETE FROM `setting`");
      _db.execSQL("DELETE FROM `sync_time`");
      _db.execSQL("DELETE FROM `tenant`");
      _db.execSQL("DELETE FROM `token`");
      _db.execSQL("DELETE FROM `transport_crypto_key`");
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `option_protected`");
      _db.execSQL("DELETE FROM `fido_config`");
      _db.execSQL("DELETE FROM `fido_credential`");
      _db.execSQL("DELETE FROM `fido_relying_party`");
      _db.execSQL("DELETE FROM `fido_user`");
      _db.execSQL("DELETE FROM `fido_pin`");
      _db.execSQL("DELETE FROM `license`");
      // Marks the transaction for commit. This is only reached when all twenty-one deletes
      // succeeded.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back depending on whether the success mark was set. It runs in finally,
      // so an exception from a DELETE still closes the transaction before it propagates.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM runs only when no transaction is open. It comes after endTransaction because SQLite
      // refuses VACUUM inside an open transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type converter classes it requires. Every list is empty, so no
  // converters have to be supplied when the database is built.
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // The map covers twenty DAO interfaces. tenant is the one table that has no entry, since this
    // class exposes no DAO for it.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CryptoKeyDao.class, Collections.emptyList());
    _typeConvertersMap.put(AuthenticatorDao.class, Collections.emptyList());
    _typeConvertersMap.put(AuthMethodDao.class, Collections.emptyList());
    _typeConvertersMap.put(DeviceDao.class, Collections.emptyList());
    _typeConvertersMap.put(UserDao.class, Collections.emptyList());
    _typeConvertersMap.put(PinPolicyDao.class, Collections.emptyList());
    _typeConvertersMap.put(FidoConfigDao.class, Collections.emptyList());
    _typeConvertersMap.put(TransportCryptoKeyDao.class, Collections.emptyList());
    _typeConvertersMap.put(OptionProtectedDao.class, Collections.emptyList());
    _typeConvertersMap.put(PinCommonDao.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao.class, Collections.emptyList());
    _typeConvertersMap.put(FidoCredentialDao.class, Collections.emptyList());
    _typeConvertersMap.put(EnrolledDeviceDao.class, Collections.emptyList());
    _typeConvertersMap.put(LicenseDao.class, Collections.emptyList());
    _typeConvertersMap.put(FidoRelyingPartyDao.class, Collections.emptyList());
    _typeConvertersMap.put(FidoUserDao.class, Collections.emptyList());
    _typeConvertersMap.put(FidoPinDao.class, Collections.emptyList());
    _typeConvertersMap.put(ServerDao.class, Collections.emptyList());
    _typeConvertersMap.put(SyncTimeDao.class, Collections.emptyList());
    _typeConvertersMap.put(SettingDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  // No auto-migration spec classes are needed. An empty set means the builder need not be given
  // any spec instances.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // The spec map passed in goes unused, since there are no auto migrations to build from it.
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // A zero-length array gives an empty fixed-size list. Upgrading an older file to version 11
    // therefore depends on migrations supplied through the DatabaseConfiguration, not on any
    // produced here.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  // Returns the single AuthenticatorDao for this database, creating it on the first call. Every
  // later call returns the same instance.
  @Override
  public AuthenticatorDao authenticatorDao() {
    // Fast path: once the field is set, the volatile read returns it without taking the lock. That
    // keeps repeated DAO lookups cheap.
    if (_authenticatorDao != null) {
      return _authenticatorDao;
    } else {
      // The lock is this database object, shared by all twenty getters. A thread building one DAO
      // briefly blocks another thread building a different one.
      synchronized(this) {
        // The second check under the lock stops a duplicate build. If two threads both pass the
        // first null check, the one that enters second finds the field already set and reuses it.
        if(_authenticatorDao == null) {
          // The implementation gets this database, which it needs to run its statements through
          // the open helper and tracker set up in createOpenHelper.
          _authenticatorDao = new AuthenticatorDao_Impl(this);
        }
        // The return sits inside the synchronized block, so the caller gets whichever instance won
        // the race.
        return _authenticatorDao;
      }
    }
  }

  // Same double-checked pattern for CryptoKeyDao. Constructing the implementation happens at most
  // once, and concurrent first calls wait on the shared lock until it exists.
  @Override
  public CryptoKeyDao cryptoKeyDao() {
    if (_cryptoKeyDao != null) {
      return _cryptoKeyDao;
    } else {
      synchronized(this) {
        if(_cryptoKeyDao == null) {
          _cryptoKeyDao = new CryptoKeyDao_Impl(this);
        }
        return _cryptoKeyDao;
      }
    }
  }

  // Returns the cached AuthMethodDao. The getter never opens the database itself, so calling it
  // before any query leaves the file unopened.
  @Override
  public AuthMethodDao authMethodDao() {
    if (_authMethodDao != null) {
      return _authMethodDao;
    } else {
      synchronized(this) {
        if(_authMethodDao == null) {
          _authMethodDao = new AuthMethodDao_Impl(this);
        }
        return _authMethodDao;
      }
    }
  }

  // DeviceDao follows the same lazy scheme. Its null check outside the lock is safe to skip past
  // only because the field is volatile.
  @Override
  public DeviceDao deviceDao() {
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }

  // EnrolledDeviceDao getter. Each getter checks and writes only its own field, so setting one
  // never affects whether another is initialised.
  @Override
  public EnrolledDeviceDao enrolledDeviceDao() {
    if (_enrolledDeviceDao != null) {
      return _enrolledDeviceDao;
    } else {
      synchronized(this) {
        if(_enrolledDeviceDao == null) {
          _enrolledDeviceDao = new EnrolledDeviceDao_Impl(this);
        }
        return _enrolledDeviceDao;
      }
    }
  }

  // FidoRelyingPartyDao getter. The getters here appear in a different order from the field
  // declarations, which has no effect, since each getter touches only its matching field.
  @Override
  public FidoRelyingPartyDao fidoRelyingPartyDao() {
    if (_fidoRelyingPartyDao != null) {
      return _fidoRelyingPartyDao;
    } else {
      synchronized(this) {
        if(_fidoRelyingPartyDao == null) {
          _fidoRelyingPartyDao = new FidoRelyingPartyDao_Impl(this);
        }
        return _fidoRelyingPartyDao;
      }
    }
  }

  // Returns the cached FidoUserDao, building it under the database lock the first time.
  @Override
  public FidoUserDao fidoUserDao() {
    if (_fidoUserDao != null) {
      return _fidoUserDao;
    } else {
      synchronized(this) {
        if(_fidoUserDao == null) {
          _fidoUserDao = new FidoUserDao_Impl(this);
        }
        return _fidoUserDao;
      }
    }
  }

  // ServerDao getter. After the first successful build, no call to this method takes the lock
  // again.
  @Override
  public ServerDao serverDao() {
    if (_serverDao != null) {
      return _serverDao;
    } else {
      synchronized(this) {
        if(_serverDao == null) {
          _serverDao = new ServerDao_Impl(this);
        }
        return _serverDao;
      }
    }
  }

  // FidoPinDao getter. If the constructor throws, the field stays null, and the next call tries to
  // build it again.
  @Override
  public FidoPinDao fidoPinDao() {
    if (_fidoPinDao != null) {
      return _fidoPinDao;
    } else {
      synchronized(this) {
        if(_fidoPinDao == null) {
          _fidoPinDao = new FidoPinDao_Impl(this);
        }
        return _fidoPinDao;
      }
    }
  }

  // Returns the SyncTimeDao. Like the others, it is bound to this database instance and is never
  // shared across databases.
  @Override
  public SyncTimeDao syncTimeDao() {
    if (_syncTimeDao != null) {
      return _syncTimeDao;
    } else {
      synchronized(this) {
        if(_syncTimeDao == null) {
          _syncTimeDao = new SyncTimeDao_Impl(this);
        }
        return _syncTimeDao;
      }
    }
  }

  // SettingDao getter, using the same check, lock, recheck and publish steps as the getters above.
  @Override
  public SettingDao settingDao() {
    if (_settingDao != null) {
      return _settingDao;
    } else {
      synchronized(this) {
        if(_settingDao == null) {
          _settingDao = new SettingDao_Impl(this);
        }
        return _settingDao;
      }
    }
  }

  // LicenseDao getter. Construction and assignment happen while holding the lock, so the volatile
  // write publishes a fully built object.
  @Override
  public LicenseDao licenseDao() {
    if (_licenseDao != null) {
      return _licenseDao;
    } else {
      synchronized(this) {
        if(_licenseDao == null) {
          _licenseDao = new LicenseDao_Impl(this);
        }
        return _licenseDao;
      }
    }
  }

  // Returns the single UserDao instance, built lazily and cached in its volatile field.
  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  // PinCommonDao getter. Threads that lose the first-call race wait at the synchronized block,
  // then take the already-built instance.
  @Override
  public PinCommonDao pinCommonDao() {
    if (_pinCommonDao != null) {
      return _pinCommonDao;
    } else {
      synchronized(this) {
        if(_pinCommonDao == null) {
          _pinCommonDao = new PinCommonDao_Impl(this);
        }
        return _pinCommonDao;
      }
    }
  }

  // PinPolicyDao getter, using the same locking steps.
  @Override
  public PinPolicyDao pinPolicyDao() {
    if (_pinPolicyDao != null) {
      return _pinPolicyDao;
    } else {
      synchronized(this) {
        if(_pinPolicyDao == null) {
          _pinPolicyDao = new PinPolicyDao_Impl(this);
        }
        return _pinPolicyDao;
      }
    }
  }

  // FidoCredentialDao getter. It holds the shared database lock only long enough to construct the
  // implementation once.
  @Override
  public FidoCredentialDao fidoCredentialDao() {
    if (_fidoCredentialDao != null) {
      return _fidoCredentialDao;
    } else {
      synchronized(this) {
        if(_fidoCredentialDao == null) {
          _fidoCredentialDao = new FidoCredentialDao_Impl(this);
        }
        return _fidoCredentialDao;
      }
    }
  }

  // Returns the OptionProtectedDao, built on first request and reused afterwards.
  @Override
  public OptionProtectedDao optionProtectedDao() {
    if (_optionProtectedDao != null) {
      return _optionProtectedDao;
    } else {
      synchronized(this) {
        if(_optionProtectedDao == null) {
          _optionProtectedDao = new OptionProtectedDao_Impl(this);
        }
        return _optionProtectedDao;
      }
    }
  }

  // FidoConfigDao getter. Its null field marks that no call has yet built the DAO.
  @Override
  public FidoConfigDao fidoConfigDao() {
    if (_fidoConfigDao != null) {
      return _fidoConfigDao;
    } else {
      synchronized(this) {
        if(_fidoConfigDao == null) {
          _fidoConfigDao = new FidoConfigDao_Impl(this);
        }
        return _fidoConfigDao;
      }
    }
  }

  // TokenDao getter. The cached instance lives as long as this database object.
  @Override
  public TokenDao tokenDao() {
    if (_tokenDao != null) {
      return _tokenDao;
    } else {
      synchronized(this) {
        if(_tokenDao == null) {
          _tokenDao = new TokenDao_Impl(this);
        }
        return _tokenDao;
      }
    }
  }

  // TransportCryptoKeyDao getter, the last of the twenty. Like every getter here, it returns the
  // same object for every call after the first.
  @Override
  public TransportCryptoKeyDao transportCryptoKeyDao() {
    if (_transportCryptoKeyDao != null) {
      return _transportCryptoKeyDao;
    } else {
      synchronized(this) {
        if(_transportCryptoKeyDao == null) {
          _transportCryptoKeyDao = new TransportCryptoKeyDao_Impl(this);
        }
        return _transportCryptoKeyDao;
      }
    }
  }
}
