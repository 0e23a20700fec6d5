/*
 * Implements a Room database of 21 tables, each with the same two columns: an autoincrement
 * integer key and a nullable BLOB. It hands out one cached DAO object for each of 20 DAO
 * interfaces. Room calls createOpenHelper to build the SQLite helper, whose delegate creates,
 * drops, validates and opens the schema at version 3, and it calls createInvalidationTracker to
 * learn which tables to watch. Every DAO getter builds its Impl lazily and passes this database to
 * it, so all DAOs share one open helper and one transaction state. clearAllTables empties every
 * table in one transaction and then compacts the file.
 */
package com.rsa.mfasecuridlib.internal.database;

import com.rsa.mfasecuridlib.internal.Dao01;
import com.rsa.mfasecuridlib.internal.Dao01Impl;
import com.rsa.mfasecuridlib.internal.Dao02;
import com.rsa.mfasecuridlib.internal.Dao02Impl;
import com.rsa.mfasecuridlib.internal.Dao03;
import com.rsa.mfasecuridlib.internal.Dao03Impl;
import com.rsa.mfasecuridlib.internal.Dao04;
import com.rsa.mfasecuridlib.internal.Dao04Impl;
import com.rsa.mfasecuridlib.internal.Dao05;
import com.rsa.mfasecuridlib.internal.Dao05Impl;
import com.rsa.mfasecuridlib.internal.Dao06;
import com.rsa.mfasecuridlib.internal.Dao06Impl;
import com.rsa.mfasecuridlib.internal.Dao07;
import com.rsa.mfasecuridlib.internal.Dao07Impl;
import com.rsa.mfasecuridlib.internal.Dao08;
import com.rsa.mfasecuridlib.internal.Dao08Impl;
import com.rsa.mfasecuridlib.internal.Dao09;
import com.rsa.mfasecuridlib.internal.Dao09Impl;
import com.rsa.mfasecuridlib.internal.Dao10;
import com.rsa.mfasecuridlib.internal.Dao10Impl;
import com.rsa.mfasecuridlib.internal.Dao11;
import com.rsa.mfasecuridlib.internal.Dao11Impl;
import com.rsa.mfasecuridlib.internal.Dao12;
import com.rsa.mfasecuridlib.internal.Dao12Impl;
import com.rsa.mfasecuridlib.internal.Dao13;
import com.rsa.mfasecuridlib.internal.Dao13Impl;
import com.rsa.mfasecuridlib.internal.Dao14;
import com.rsa.mfasecuridlib.internal.Dao14Impl;
import com.rsa.mfasecuridlib.internal.Dao15;
import com.rsa.mfasecuridlib.internal.Dao15Impl;
import com.rsa.mfasecuridlib.internal.Dao16;
import com.rsa.mfasecuridlib.internal.Dao16Impl;
import com.rsa.mfasecuridlib.internal.Dao17;
import com.rsa.mfasecuridlib.internal.Dao17Impl;
import com.rsa.mfasecuridlib.internal.Dao18;
import com.rsa.mfasecuridlib.internal.Dao18Impl;
import com.rsa.mfasecuridlib.internal.Dao19;
import com.rsa.mfasecuridlib.internal.Dao19Impl;
import com.rsa.mfasecuridlib.internal.Dao20;
import com.rsa.mfasecuridlib.internal.Dao20Impl;
import com.rsa.mfasecuridlib.internal.MigrationSqlExecutor;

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
 * Five places must name the same 21 tables: clearAllTables, createInvalidationTracker,
 * createAllTables, dropAllTables and onValidateSchema. Nothing here cross-checks them. A table
 * left out of clearAllTables would keep its rows, one left out of the tracker would never notify
 * observers, and one left out of validation would go unchecked.
 */
final public class MfaDatabaseEncrypted_Impl extends MfaDatabaseEncrypted {
  /**
   * Cached DAO instances, one per interface, each null until its getter first runs. volatile lets
   * the unlocked first read in a getter see a fully built Impl published by another thread;
   * without it, that fast path could observe a partly constructed object.
   */
  public volatile Dao02 dao02;

  public volatile Dao01 dao01;

  public volatile Dao03 dao03;

  public volatile Dao04 dao04;

  public volatile Dao13 dao13;

  public volatile Dao15 dao15;

  public volatile Dao18 dao18;

  public volatile Dao20 dao20;

  public volatile Dao17 dao17;

  public volatile Dao14 dao14;

  public volatile Dao19 dao19;

  public volatile Dao16 dao16;

  public volatile Dao05 dao05;

  public volatile Dao12 dao12;

  public volatile Dao06 dao06;

  public volatile Dao07 dao07;

  public volatile Dao09 dao09;

  public volatile Dao10 dao10;

  public volatile Dao08 dao08;

  public volatile Dao11 dao11;

  /**
   * Maps each of the 20 DAO interfaces to an empty list, telling Room that none of them needs a
   * type converter supplied through the builder. A new map is built on every call.
   */
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(Dao02.class, Collections.emptyList());
    _typeConvertersMap.put(Dao01.class, Collections.emptyList());
    _typeConvertersMap.put(Dao03.class, Collections.emptyList());
    _typeConvertersMap.put(Dao04.class, Collections.emptyList());
    _typeConvertersMap.put(Dao13.class, Collections.emptyList());
    _typeConvertersMap.put(Dao15.class, Collections.emptyList());
    _typeConvertersMap.put(Dao18.class, Collections.emptyList());
    _typeConvertersMap.put(Dao20.class, Collections.emptyList());
    _typeConvertersMap.put(Dao17.class, Collections.emptyList());
    _typeConvertersMap.put(Dao14.class, Collections.emptyList());
    _typeConvertersMap.put(Dao19.class, Collections.emptyList());
    _typeConvertersMap.put(Dao16.class, Collections.emptyList());
    _typeConvertersMap.put(Dao05.class, Collections.emptyList());
    _typeConvertersMap.put(Dao12.class, Collections.emptyList());
    _typeConvertersMap.put(Dao06.class, Collections.emptyList());
    _typeConvertersMap.put(Dao07.class, Collections.emptyList());
    _typeConvertersMap.put(Dao09.class, Collections.emptyList());
    _typeConvertersMap.put(Dao10.class, Collections.emptyList());
    _typeConvertersMap.put(Dao08.class, Collections.emptyList());
    _typeConvertersMap.put(Dao11.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  /**
   * Double-checked lazy creation. The first test skips locking once the DAO exists. The second
   * test, inside synchronized(this), stops two threads that both saw null from each building an
   * Impl. The lock is the database object itself, so it is shared with every other getter here and
   * with any other code that synchronizes on this instance.
   */
  @Override
  public Dao01 getDao01() {
    if (dao01 != null) {
      return dao01;
    } else {
      synchronized(this) {
        // Re-checked under the lock: a thread that waited here finds the object the first thread
        // made and returns it instead of replacing it.
        if(dao01 == null) {
          // The Impl receives this database, so its queries and transactions go through this
          // class's open helper.
          dao01 = new Dao01Impl(this);
        }
        // Returning inside the lock means the value returned is the one set or seen while holding
        // it.
        return dao01;
      }
    }
  }

  /**
   * Same double-checked pattern as getDao01, caching Dao02Impl in dao02. Once set, later calls
   * return at the unlocked branch.
   */
  @Override
  public Dao02 getDao02() {
    if (dao02 != null) {
      return dao02;
    } else {
      synchronized(this) {
        if(dao02 == null) {
          dao02 = new Dao02Impl(this);
        }
        return dao02;
      }
    }
  }

  /**
   * Returns the single Dao03 for this database and creates Dao03Impl only on first use. Nothing in
   * this class sets dao03 back to null.
   */
  @Override
  public Dao03 getDao03() {
    if (dao03 != null) {
      return dao03;
    } else {
      synchronized(this) {
        if(dao03 == null) {
          dao03 = new Dao03Impl(this);
        }
        return dao03;
      }
    }
  }

  /**
   * Deletes every row from all 21 tables inside one transaction, so either every table is emptied
   * or, if a DELETE throws, the transaction is not marked successful and endTransaction rolls all
   * of them back. The exception then leaves the method once the finally block has run.
   */
  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless the builder allowed main-thread queries; the
    // deletes and the VACUUM below can take a long time.
    super.assertNotMainThread();
    // Asking for the writable database can itself open the file, and with it run createAllTables
    // or a migration through the delegate in createOpenHelper.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is begun through the Room database rather than on _db directly, so Room's
      // invalidation tracker takes part and observers of these tables learn that rows changed once
      // it ends.
      super.beginTransaction();
      // DELETE without WHERE removes the rows, but each key is AUTOINCREMENT, so SQLite keeps the
      // largest key used in sqlite_sequence. Keys of rows inserted later continue past the old
      // ones; for example, if the last id was 7, the next insert gets 8, not 1.
      _db.execSQL("DELETE FROM `sxepdrxwmx`");
      _db.execSQL("DELETE FROM `keeuoijayy`");
      _db.execSQL("DELETE FROM `rmoonqnxkk`");
      _db.execSQL("DELETE FROM `mljkfobcob`");
      _db.execSQL("DELETE FROM `ibdvjcwzgq`");
      _db.execSQL("DELETE FROM `hajdiuwuuo`");
      _db.execSQL("DELETE FROM `yhuyzcrcqi`");
      _db.execSQL("DELETE FROM `pycxrfkxhr`");
      _db.execSQL("DELETE FROM `wauslkzeom`");
      _db.execSQL("DELETE FROM `uayzgpynmx`");
      _db.execSQL("DELETE FROM `jidgnmwtwr`");
      _db.execSQL("DELETE FROM `jundcuwucp`");
      _db.execSQL("DELETE FROM `hmvbxibriy`");
      _db.execSQL("DELETE FROM `ujligpxqfb`");
      _db.execSQL("DELETE FROM `eeahplkzow`");
      _db.execSQL("DELETE FROM `cvjkdfuilz`");
      _db.execSQL("DELETE FROM `zndfiwlamf`");
      _db.execSQL("DELETE FROM `mdjauwerog`");
      _db.execSQL("DELETE FROM `lsjeuqsnvc`");
      _db.execSQL("DELETE FROM `idnahekcql`");
      // The order of the deletes carries no dependency: no table declares a foreign key, as the
      // empty foreign-key sets in onValidateSchema show.
      _db.execSQL("DELETE FROM `ghidfjskqw`");
      // Without this mark, endTransaction rolls every DELETE above back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // In SQLite, VACUUM cannot run inside a transaction, so the checkpoint and VACUUM must stay
      // after endTransaction. Being in the finally block, they also run when a DELETE throws. The
      // result of the query is closed at once and never read.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM runs only when no transaction is open. Either way the rows are already gone.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Registers all 21 tables with Room's invalidation tracker so that observers of any of them hear
   * about writes. Both maps are empty because the schema has no FTS shadow tables and no views.
   */
  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "sxepdrxwmx","keeuoijayy","rmoonqnxkk","mljkfobcob","ibdvjcwzgq","hajdiuwuuo","yhuyzcrcqi","pycxrfkxhr","wauslkzeom","uayzgpynmx","jidgnmwtwr","jundcuwucp","hmvbxibriy","ujligpxqfb","eeahplkzow","cvjkdfuilz","zndfiwlamf","mdjauwerog","lsjeuqsnvc","idnahekcql","ghidfjskqw");
  }

  /**
   * Builds the helper Room uses for every connection. A RoomOpenHelper wraps the delegate below
   * and becomes the callback of a helper made by the factory in the configuration, so the factory
   * decides how the file is opened while this class decides its schema. The first hash passed
   * after the delegate must equal the identity_hash string written in createAllTables, since Room
   * compares the stored value with these hashes on open.
   */
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(3) declares schema version 3. A file at a lower version needs a migration path to 3
    // from the configuration, since getAutoMigrations supplies none. Without a path, Room either
    // rebuilds the tables through dropAllTables and createAllTables or fails, depending on how the
    // builder was set up.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every table has the same shape. pcwwrzakww is an AUTOINCREMENT integer key, so ids only
        // grow and a deleted id is not reused. cxojxetduk is a BLOB that may be NULL. Twenty
        // tables are created through MigrationSqlExecutor in five calls of four statements each,
        // and ghidfjskqw is created alone by execSQL.
        MigrationSqlExecutor.execute(_db, "CREATE TABLE IF NOT EXISTS `sxepdrxwmx` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `keeuoijayy` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `rmoonqnxkk` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `mljkfobcob` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        MigrationSqlExecutor.execute(_db, "CREATE TABLE IF NOT EXISTS `ibdvjcwzgq` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `hajdiuwuuo` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `yhuyzcrcqi` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `pycxrfkxhr` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        MigrationSqlExecutor.execute(_db, "CREATE TABLE IF NOT EXISTS `wauslkzeom` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `uayzgpynmx` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `jidgnmwtwr` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `jundcuwucp` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        MigrationSqlExecutor.execute(_db, "CREATE TABLE IF NOT EXISTS `hmvbxibriy` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `ujligpxqfb` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `eeahplkzow` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `cvjkdfuilz` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        MigrationSqlExecutor.execute(_db, "CREATE TABLE IF NOT EXISTS `zndfiwlamf` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `mdjauwerog` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `lsjeuqsnvc` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)", "CREATE TABLE IF NOT EXISTS `idnahekcql` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ghidfjskqw` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        // room_master_table holds the schema identity. Its id column is the primary key, which
        // lets the next statement keep a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the row with id 42 if it exists, so a rebuild updates the
        // stored identity rather than adding a second row. This string must match the first hash
        // given to RoomOpenHelper, or the next open reports an identity mismatch.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '759f9694582c94da06a5717a69a11083')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        MigrationSqlExecutor.execute(_db, "DROP TABLE IF EXISTS `sxepdrxwmx`", "DROP TABLE IF EXISTS `keeuoijayy`", "DROP TABLE IF EXISTS `rmoonqnxkk`", "DROP TABLE IF EXISTS `mljkfobcob`");
        MigrationSqlExecutor.execute(_db, "DROP TABLE IF EXISTS `ibdvjcwzgq`", "DROP TABLE IF EXISTS `hajdiuwuuo`", "DROP TABLE IF EXISTS `yhuyzcrcqi`", "DROP TABLE IF EXISTS `pycxrfkxhr`");
        MigrationSqlExecutor.execute(_db, "DROP TABLE IF EXISTS `wauslkzeom`", "DROP TABLE IF EXISTS `uayzgpynmx`", "DROP TABLE IF EXISTS `jidgnmwtwr`", "DROP TABLE IF EXISTS `jundcuwucp`");
        MigrationSqlExecutor.execute(_db, "DROP TABLE IF EXISTS `hmvbxibriy`", "DROP TABLE IF EXISTS `ujligpxqfb`", "DROP TABLE IF EXISTS `eeahplkzow`", "DROP TABLE IF EXISTS `cvjkdfuilz`");
        MigrationSqlExecutor.execute(_db, "DROP TABLE IF EXISTS `zndfiwlamf`", "DROP TABLE IF EXISTS `mdjauwerog`", "DROP TABLE IF EXISTS `lsjeuqsnvc`", "DROP TABLE IF EXISTS `idnahekcql`");
        _db.execSQL("DROP TABLE IF EXISTS `ghidfjskqw`");
        // mCallbacks is null when no callback was added on the builder. The loop reads the size
        // once and calls each callback in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first, so anything the tracker setup or the callbacks reach through
        // that field finds the connection being opened.
        mDatabase = _db;
        // Prepares Room's change tracking on this connection for the tables listed in
        // createInvalidationTracker. It runs before the user callbacks.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected columns of sxepdrxwmx. TableInfo.Column takes a name, type, not-null flag,
        // primary-key position, default value and origin. Position 1 marks the single key column,
        // and 0 marks a column outside the key.
        final HashMap<String, TableInfo.Column> _columnsSxepdrxwmx = new HashMap<String, TableInfo.Column>(2);
        _columnsSxepdrxwmx.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        // cxojxetduk is expected nullable, matching the bare BLOB in createAllTables. Changing NOT
        // NULL on only one side makes this table fail the check.
        _columnsSxepdrxwmx.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        // No foreign keys are expected, and TableInfo.read must also find none for the comparison
        // to hold.
        final HashSet _foreignKeysSxepdrxwmx = new HashSet(0);
        // No indices are expected for this table.
        final HashSet<TableInfo.Index> _indicesSxepdrxwmx = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSxepdrxwmx = new TableInfo("sxepdrxwmx", _columnsSxepdrxwmx, _foreignKeysSxepdrxwmx, _indicesSxepdrxwmx);
        final TableInfo _existingSxepdrxwmx = TableInfo.read(_db, "sxepdrxwmx");
        if (!_infoSxepdrxwmx.equals(_existingSxepdrxwmx)) {
          // The message pairs the table with its entity class, so a mismatch can be traced to the
          // class, and it shows both shapes side by side.
          return new RoomOpenHelper.ValidationResult(false, "sxepdrxwmx(com.rsa.mfasecuridlib.internal.database.entity.encrypted.AuthenticatorEntityEncrypted).\n"
                  + " Expected:\n" + _infoSxepdrxwmx + "\n"
                  + " Found:\n" + _existingSxepdrxwmx);
        }
        // Same check for keeuoijayy, named with AuthMethodEntityEncrypted; its expected shape is
        // identical to that of sxepdrxwmx.
        final HashMap<String, TableInfo.Column> _columnsKeeuoijayy = new HashMap<String, TableInfo.Column>(2);
        _columnsKeeuoijayy.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsKeeuoijayy.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysKeeuoijayy = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesKeeuoijayy = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKeeuoijayy = new TableInfo("keeuoijayy", _columnsKeeuoijayy, _foreignKeysKeeuoijayy, _indicesKeeuoijayy);
        final TableInfo _existingKeeuoijayy = TableInfo.read(_db, "keeuoijayy");
        if (!_infoKeeuoijayy.equals(_existingKeeuoijayy)) {
          return new RoomOpenHelper.ValidationResult(false, "keeuoijayy(com.rsa.mfasecuridlib.internal.database.entity.encrypted.AuthMethodEntityEncrypted).\n"
                  + " Expected:\n" + _infoKeeuoijayy + "\n"
                  + " Found:\n" + _existingKeeuoijayy);
        }
        // Checks rmoonqnxkk, reported as CryptoKeyEntityEncrypted, against the same two-column
        // shape.
        final HashMap<String, TableInfo.Column> _columnsRmoonqnxkk = new HashMap<String, TableInfo.Column>(2);
        _columnsRmoonqnxkk.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsRmoonqnxkk.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysRmoonqnxkk = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesRmoonqnxkk = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRmoonqnxkk = new TableInfo("rmoonqnxkk", _columnsRmoonqnxkk, _foreignKeysRmoonqnxkk, _indicesRmoonqnxkk);
        final TableInfo _existingRmoonqnxkk = TableInfo.read(_db, "rmoonqnxkk");
        if (!_infoRmoonqnxkk.equals(_existingRmoonqnxkk)) {
          return new RoomOpenHelper.ValidationResult(false, "rmoonqnxkk(com.rsa.mfasecuridlib.internal.database.entity.encrypted.CryptoKeyEntityEncrypted).\n"
                  + " Expected:\n" + _infoRmoonqnxkk + "\n"
                  + " Found:\n" + _existingRmoonqnxkk);
        }
        // Checks mljkfobcob, reported as DeviceEntityEncrypted; reached only if the four tables
        // before it matched.
        final HashMap<String, TableInfo.Column> _columnsMljkfobcob = new HashMap<String, TableInfo.Column>(2);
        _columnsMljkfobcob.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsMljkfobcob.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysMljkfobcob = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesMljkfobcob = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMljkfobcob = new TableInfo("mljkfobcob", _columnsMljkfobcob, _foreignKeysMljkfobcob, _indicesMljkfobcob);
        final TableInfo _existingMljkfobcob = TableInfo.read(_db, "mljkfobcob");
        if (!_infoMljkfobcob.equals(_existingMljkfobcob)) {
          return new RoomOpenHelper.ValidationResult(false, "mljkfobcob(com.rsa.mfasecuridlib.internal.database.entity.encrypted.DeviceEntityEncrypted).\n"
                  + " Expected:\n" + _infoMljkfobcob + "\n"
                  + " Found:\n" + _existingMljkfobcob);
        }
        // Checks ibdvjcwzgq, reported as EnrolledDeviceEntityEncrypted, with the same key and BLOB
        // columns.
        final HashMap<String, TableInfo.Column> _columnsIbdvjcwzgq = new HashMap<String, TableInfo.Column>(2);
        _columnsIbdvjcwzgq.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsIbdvjcwzgq.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysIbdvjcwzgq = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesIbdvjcwzgq = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIbdvjcwzgq = new TableInfo("ibdvjcwzgq", _columnsIbdvjcwzgq, _foreignKeysIbdvjcwzgq, _indicesIbdvjcwzgq);
        final TableInfo _existingIbdvjcwzgq = TableInfo.read(_db, "ibdvjcwzgq");
        if (!_infoIbdvjcwzgq.equals(_existingIbdvjcwzgq)) {
          return new RoomOpenHelper.ValidationResult(false, "ibdvjcwzgq(com.rsa.mfasecuridlib.internal.database.entity.encrypted.EnrolledDeviceEntityEncrypted).\n"
                  + " Expected:\n" + _infoIbdvjcwzgq + "\n"
                  + " Found:\n" + _existingIbdvjcwzgq);
        }
        // Checks hajdiuwuuo, reported as PinCommonEntityEncrypted; same expected columns, no keys
        // or indices.
        final HashMap<String, TableInfo.Column> _columnsHajdiuwuuo = new HashMap<String, TableInfo.Column>(2);
        _columnsHajdiuwuuo.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsHajdiuwuuo.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysHajdiuwuuo = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesHajdiuwuuo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHajdiuwuuo = new TableInfo("hajdiuwuuo", _columnsHajdiuwuuo, _foreignKeysHajdiuwuuo, _indicesHajdiuwuuo);
        final TableInfo _existingHajdiuwuuo = TableInfo.read(_db, "hajdiuwuuo");
        if (!_infoHajdiuwuuo.equals(_existingHajdiuwuuo)) {
          return new RoomOpenHelper.ValidationResult(false, "hajdiuwuuo(com.rsa.mfasecuridlib.internal.database.entity.encrypted.PinCommonEntityEncrypted).\n"
                  + " Expected:\n" + _infoHajdiuwuuo + "\n"
                  + " Found:\n" + _existingHajdiuwuuo);
        }
        // Checks yhuyzcrcqi, reported as PinPolicyEntityEncrypted, against the shared shape.
        final HashMap<String, TableInfo.Column> _columnsYhuyzcrcqi = new HashMap<String, TableInfo.Column>(2);
        _columnsYhuyzcrcqi.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsYhuyzcrcqi.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysYhuyzcrcqi = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesYhuyzcrcqi = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoYhuyzcrcqi = new TableInfo("yhuyzcrcqi", _columnsYhuyzcrcqi, _foreignKeysYhuyzcrcqi, _indicesYhuyzcrcqi);
        final TableInfo _existingYhuyzcrcqi = TableInfo.read(_db, "yhuyzcrcqi");
        if (!_infoYhuyzcrcqi.equals(_existingYhuyzcrcqi)) {
          return new RoomOpenHelper.ValidationResult(false, "yhuyzcrcqi(com.rsa.mfasecuridlib.internal.database.entity.encrypted.PinPolicyEntityEncrypted).\n"
                  + " Expected:\n" + _infoYhuyzcrcqi + "\n"
                  + " Found:\n" + _existingYhuyzcrcqi);
        }
        // Checks pycxrfkxhr, reported as ServerEntityEncrypted; a difference here stops validation
        // before the later tables are read.
        final HashMap<String, TableInfo.Column> _columnsPycxrfkxhr = new HashMap<String, TableInfo.Column>(2);
        _columnsPycxrfkxhr.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsPycxrfkxhr.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysPycxrfkxhr = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesPycxrfkxhr = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPycxrfkxhr = new TableInfo("pycxrfkxhr", _columnsPycxrfkxhr, _foreignKeysPycxrfkxhr, _indicesPycxrfkxhr);
        final TableInfo _existingPycxrfkxhr = TableInfo.read(_db, "pycxrfkxhr");
        if (!_infoPycxrfkxhr.equals(_existingPycxrfkxhr)) {
          return new RoomOpenHelper.ValidationResult(false, "pycxrfkxhr(com.rsa.mfasecuridlib.internal.database.entity.encrypted.ServerEntityEncrypted).\n"
                  + " Expected:\n" + _infoPycxrfkxhr + "\n"
                  + " Found:\n" + _existingPycxrfkxhr);
        }
        // Checks wauslkzeom, reported as SettingEntityEncrypted, against the same two columns.
        final HashMap<String, TableInfo.Column> _columnsWauslkzeom = new HashMap<String, TableInfo.Column>(2);
        _columnsWauslkzeom.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsWauslkzeom.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysWauslkzeom = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesWauslkzeom = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWauslkzeom = new TableInfo("wauslkzeom", _columnsWauslkzeom, _foreignKeysWauslkzeom, _indicesWauslkzeom);
        final TableInfo _existingWauslkzeom = TableInfo.read(_db, "wauslkzeom");
        if (!_infoWauslkzeom.equals(_existingWauslkzeom)) {
          return new RoomOpenHelper.ValidationResult(false, "wauslkzeom(com.rsa.mfasecuridlib.internal.database.entity.encrypted.SettingEntityEncrypted).\n"
                  + " Expected:\n" + _infoWauslkzeom + "\n"
                  + " Found:\n" + _existingWauslkzeom);
        }
        // Checks uayzgpynmx, reported as SyncTimeEntityEncrypted, with the same expectation.
        final HashMap<String, TableInfo.Column> _columnsUayzgpynmx = new HashMap<String, TableInfo.Column>(2);
        _columnsUayzgpynmx.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsUayzgpynmx.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysUayzgpynmx = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesUayzgpynmx = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUayzgpynmx = new TableInfo("uayzgpynmx", _columnsUayzgpynmx, _foreignKeysUayzgpynmx, _indicesUayzgpynmx);
        final TableInfo _existingUayzgpynmx = TableInfo.read(_db, "uayzgpynmx");
        if (!_infoUayzgpynmx.equals(_existingUayzgpynmx)) {
          return new RoomOpenHelper.ValidationResult(false, "uayzgpynmx(com.rsa.mfasecuridlib.internal.database.entity.encrypted.SyncTimeEntityEncrypted).\n"
                  + " Expected:\n" + _infoUayzgpynmx + "\n"
                  + " Found:\n" + _existingUayzgpynmx);
        }
        // Checks jidgnmwtwr, reported as TenantEntityEncrypted, against the shared shape.
        final HashMap<String, TableInfo.Column> _columnsJidgnmwtwr = new HashMap<String, TableInfo.Column>(2);
        _columnsJidgnmwtwr.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsJidgnmwtwr.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysJidgnmwtwr = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesJidgnmwtwr = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJidgnmwtwr = new TableInfo("jidgnmwtwr", _columnsJidgnmwtwr, _foreignKeysJidgnmwtwr, _indicesJidgnmwtwr);
        final TableInfo _existingJidgnmwtwr = TableInfo.read(_db, "jidgnmwtwr");
        if (!_infoJidgnmwtwr.equals(_existingJidgnmwtwr)) {
          return new RoomOpenHelper.ValidationResult(false, "jidgnmwtwr(com.rsa.mfasecuridlib.internal.database.entity.encrypted.TenantEntityEncrypted).\n"
                  + " Expected:\n" + _infoJidgnmwtwr + "\n"
                  + " Found:\n" + _existingJidgnmwtwr);
        }
        // Checks jundcuwucp, reported as TokenEntityEncrypted; same key and nullable BLOB.
        final HashMap<String, TableInfo.Column> _columnsJundcuwucp = new HashMap<String, TableInfo.Column>(2);
        _columnsJundcuwucp.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsJundcuwucp.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysJundcuwucp = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesJundcuwucp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJundcuwucp = new TableInfo("jundcuwucp", _columnsJundcuwucp, _foreignKeysJundcuwucp, _indicesJundcuwucp);
        final TableInfo _existingJundcuwucp = TableInfo.read(_db, "jundcuwucp");
        if (!_infoJundcuwucp.equals(_existingJundcuwucp)) {
          return new RoomOpenHelper.ValidationResult(false, "jundcuwucp(com.rsa.mfasecuridlib.internal.database.entity.encrypted.TokenEntityEncrypted).\n"
                  + " Expected:\n" + _infoJundcuwucp + "\n"
                  + " Found:\n" + _existingJundcuwucp);
        }
        // Checks hmvbxibriy, reported as TransportCryptoKeyEntityEncrypted, against the same
        // columns.
        final HashMap<String, TableInfo.Column> _columnsHmvbxibriy = new HashMap<String, TableInfo.Column>(2);
        _columnsHmvbxibriy.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsHmvbxibriy.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysHmvbxibriy = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesHmvbxibriy = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHmvbxibriy = new TableInfo("hmvbxibriy", _columnsHmvbxibriy, _foreignKeysHmvbxibriy, _indicesHmvbxibriy);
        final TableInfo _existingHmvbxibriy = TableInfo.read(_db, "hmvbxibriy");
        if (!_infoHmvbxibriy.equals(_existingHmvbxibriy)) {
          return new RoomOpenHelper.ValidationResult(false, "hmvbxibriy(com.rsa.mfasecuridlib.internal.database.entity.encrypted.TransportCryptoKeyEntityEncrypted).\n"
                  + " Expected:\n" + _infoHmvbxibriy + "\n"
                  + " Found:\n" + _existingHmvbxibriy);
        }
        // Checks ujligpxqfb, reported as UserEntityEncrypted, with the same expected shape.
        final HashMap<String, TableInfo.Column> _columnsUjligpxqfb = new HashMap<String, TableInfo.Column>(2);
        _columnsUjligpxqfb.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsUjligpxqfb.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysUjligpxqfb = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesUjligpxqfb = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUjligpxqfb = new TableInfo("ujligpxqfb", _columnsUjligpxqfb, _foreignKeysUjligpxqfb, _indicesUjligpxqfb);
        final TableInfo _existingUjligpxqfb = TableInfo.read(_db, "ujligpxqfb");
        if (!_infoUjligpxqfb.equals(_existingUjligpxqfb)) {
          return new RoomOpenHelper.ValidationResult(false, "ujligpxqfb(com.rsa.mfasecuridlib.internal.database.entity.encrypted.UserEntityEncrypted).\n"
                  + " Expected:\n" + _infoUjligpxqfb + "\n"
                  + " Found:\n" + _existingUjligpxqfb);
        }
        // Checks eeahplkzow, reported as OptionEntityEncrypted, against the shared two columns.
        final HashMap<String, TableInfo.Column> _columnsEeahplkzow = new HashMap<String, TableInfo.Column>(2);
        _columnsEeahplkzow.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsEeahplkzow.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysEeahplkzow = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesEeahplkzow = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEeahplkzow = new TableInfo("eeahplkzow", _columnsEeahplkzow, _foreignKeysEeahplkzow, _indicesEeahplkzow);
        final TableInfo _existingEeahplkzow = TableInfo.read(_db, "eeahplkzow");
        if (!_infoEeahplkzow.equals(_existingEeahplkzow)) {
          return new RoomOpenHelper.ValidationResult(false, "eeahplkzow(com.rsa.mfasecuridlib.internal.database.entity.encrypted.OptionEntityEncrypted).\n"
                  + " Expected:\n" + _infoEeahplkzow + "\n"
                  + " Found:\n" + _existingEeahplkzow);
        }
        // Checks cvjkdfuilz, reported as FidoConfigEntityEncrypted, with no foreign keys or
        // indices expected.
        final HashMap<String, TableInfo.Column> _columnsCvjkdfuilz = new HashMap<String, TableInfo.Column>(2);
        _columnsCvjkdfuilz.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsCvjkdfuilz.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysCvjkdfuilz = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesCvjkdfuilz = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCvjkdfuilz = new TableInfo("cvjkdfuilz", _columnsCvjkdfuilz, _foreignKeysCvjkdfuilz, _indicesCvjkdfuilz);
        final TableInfo _existingCvjkdfuilz = TableInfo.read(_db, "cvjkdfuilz");
        if (!_infoCvjkdfuilz.equals(_existingCvjkdfuilz)) {
          return new RoomOpenHelper.ValidationResult(false, "cvjkdfuilz(com.rsa.mfasecuridlib.internal.database.entity.encrypted.FidoConfigEntityEncrypted).\n"
                  + " Expected:\n" + _infoCvjkdfuilz + "\n"
                  + " Found:\n" + _existingCvjkdfuilz);
        }
        // Checks zndfiwlamf, reported as FidoCredentialEntityEncrypted, against the same shape.
        final HashMap<String, TableInfo.Column> _columnsZndfiwlamf = new HashMap<String, TableInfo.Column>(2);
        _columnsZndfiwlamf.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsZndfiwlamf.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysZndfiwlamf = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesZndfiwlamf = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoZndfiwlamf = new TableInfo("zndfiwlamf", _columnsZndfiwlamf, _foreignKeysZndfiwlamf, _indicesZndfiwlamf);
        final TableInfo _existingZndfiwlamf = TableInfo.read(_db, "zndfiwlamf");
        if (!_infoZndfiwlamf.equals(_existingZndfiwlamf)) {
          return new RoomOpenHelper.ValidationResult(false, "zndfiwlamf(com.rsa.mfasecuridlib.internal.database.entity.encrypted.FidoCredentialEntityEncrypted).\n"
                  + " Expected:\n" + _infoZndfiwlamf + "\n"
                  + " Found:\n" + _existingZndfiwlamf);
        }
        // Checks mdjauwerog, reported as FidoRelyingPartyEntityEncrypted, with the same columns.
        final HashMap<String, TableInfo.Column> _columnsMdjauwerog = new HashMap<String, TableInfo.Column>(2);
        _columnsMdjauwerog.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsMdjauwerog.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysMdjauwerog = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesMdjauwerog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMdjauwerog = new TableInfo("mdjauwerog", _columnsMdjauwerog, _foreignKeysMdjauwerog, _indicesMdjauwerog);
        final TableInfo _existingMdjauwerog = TableInfo.read(_db, "mdjauwerog");
        if (!_infoMdjauwerog.equals(_existingMdjauwerog)) {
          return new RoomOpenHelper.ValidationResult(false, "mdjauwerog(com.rsa.mfasecuridlib.internal.database.entity.encrypted.FidoRelyingPartyEntityEncrypted).\n"
                  + " Expected:\n" + _infoMdjauwerog + "\n"
                  + " Found:\n" + _existingMdjauwerog);
        }
        // Checks lsjeuqsnvc, reported as FidoUserEntityEncrypted, against the shared shape.
        final HashMap<String, TableInfo.Column> _columnsLsjeuqsnvc = new HashMap<String, TableInfo.Column>(2);
        _columnsLsjeuqsnvc.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsLsjeuqsnvc.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysLsjeuqsnvc = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesLsjeuqsnvc = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLsjeuqsnvc = new TableInfo("lsjeuqsnvc", _columnsLsjeuqsnvc, _foreignKeysLsjeuqsnvc, _indicesLsjeuqsnvc);
        final TableInfo _existingLsjeuqsnvc = TableInfo.read(_db, "lsjeuqsnvc");
        if (!_infoLsjeuqsnvc.equals(_existingLsjeuqsnvc)) {
          return new RoomOpenHelper.ValidationResult(false, "lsjeuqsnvc(com.rsa.mfasecuridlib.internal.database.entity.encrypted.FidoUserEntityEncrypted).\n"
                  + " Expected:\n" + _infoLsjeuqsnvc + "\n"
                  + " Found:\n" + _existingLsjeuqsnvc);
        }
        // Checks idnahekcql, reported as FidoPinEntityEncrypted; the last of the tables created
        // through MigrationSqlExecutor.
        final HashMap<String, TableInfo.Column> _columnsIdnahekcql = new HashMap<String, TableInfo.Column>(2);
        _columnsIdnahekcql.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsIdnahekcql.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysIdnahekcql = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesIdnahekcql = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIdnahekcql = new TableInfo("idnahekcql", _columnsIdnahekcql, _foreignKeysIdnahekcql, _indicesIdnahekcql);
        final TableInfo _existingIdnahekcql = TableInfo.read(_db, "idnahekcql");
        if (!_infoIdnahekcql.equals(_existingIdnahekcql)) {
          return new RoomOpenHelper.ValidationResult(false, "idnahekcql(com.rsa.mfasecuridlib.internal.database.entity.encrypted.FidoPinEntityEncrypted).\n"
                  + " Expected:\n" + _infoIdnahekcql + "\n"
                  + " Found:\n" + _existingIdnahekcql);
        }
        // Checks ghidfjskqw, reported as LicenseEntityEncrypted; this is the table created by its
        // own execSQL call.
        final HashMap<String, TableInfo.Column> _columnsGhidfjskqw = new HashMap<String, TableInfo.Column>(2);
        _columnsGhidfjskqw.put("pcwwrzakww", new TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsGhidfjskqw.put("cxojxetduk", new TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysGhidfjskqw = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesGhidfjskqw = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGhidfjskqw = new TableInfo("ghidfjskqw", _columnsGhidfjskqw, _foreignKeysGhidfjskqw, _indicesGhidfjskqw);
        final TableInfo _existingGhidfjskqw = TableInfo.read(_db, "ghidfjskqw");
        if (!_infoGhidfjskqw.equals(_existingGhidfjskqw)) {
          return new RoomOpenHelper.ValidationResult(false, "ghidfjskqw(com.rsa.mfasecuridlib.internal.database.entity.encrypted.LicenseEntityEncrypted).\n"
                  + " Expected:\n" + _infoGhidfjskqw + "\n"
                  + " Found:\n" + _existingGhidfjskqw);
        }
        // Reached only when all 21 tables matched, so there is no message to report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "759f9694582c94da06a5717a69a11083", "bea7666d0b1db7d9c3de64510a766e67");
    // Only the context, the file name and the RoomOpenHelper callback are passed on. The factory
    // from the configuration turns them into the helper, and the callback drives create, upgrade,
    // validation and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * No auto-migrations are declared, so any path to version 3 must come from migrations given to
   * the builder. The spec map argument is not read.
   */
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList(new Migration[0]);
  }

  /**
   * Returns a new empty set, so Room requires no AutoMigrationSpec instances from the builder.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Lazily creates Dao04Impl under the database-wide lock. After that, calls return the cached
   * instance without locking.
   */
  @Override
  public Dao04 getDao04() {
    if (dao04 != null) {
      return dao04;
    } else {
      synchronized(this) {
        if(dao04 == null) {
          dao04 = new Dao04Impl(this);
        }
        return dao04;
      }
    }
  }

  /**
   * Same pattern for Dao05. Two threads racing here still get one shared Dao05Impl, because the
   * second check runs under the lock.
   */
  @Override
  public Dao05 getDao05() {
    if (dao05 != null) {
      return dao05;
    } else {
      synchronized(this) {
        if(dao05 == null) {
          dao05 = new Dao05Impl(this);
        }
        return dao05;
      }
    }
  }

  /**
   * Returns the single Dao06 for this database, building Dao06Impl on first use.
   */
  @Override
  public Dao06 getDao06() {
    if (dao06 != null) {
      return dao06;
    } else {
      synchronized(this) {
        if(dao06 == null) {
          dao06 = new Dao06Impl(this);
        }
        return dao06;
      }
    }
  }

  /**
   * Caches Dao07Impl in the volatile dao07 so later readers on any thread see the finished object.
   */
  @Override
  public Dao07 getDao07() {
    if (dao07 != null) {
      return dao07;
    } else {
      synchronized(this) {
        if(dao07 == null) {
          dao07 = new Dao07Impl(this);
        }
        return dao07;
      }
    }
  }

  /**
   * Same double-checked creation for Dao08. The Impl is built with this database, as with every
   * other DAO here.
   */
  @Override
  public Dao08 getDao08() {
    if (dao08 != null) {
      return dao08;
    } else {
      synchronized(this) {
        if(dao08 == null) {
          dao08 = new Dao08Impl(this);
        }
        return dao08;
      }
    }
  }

  /**
   * Returns the cached Dao09, creating Dao09Impl once under synchronized(this).
   */
  @Override
  public Dao09 getDao09() {
    if (dao09 != null) {
      return dao09;
    } else {
      synchronized(this) {
        if(dao09 == null) {
          dao09 = new Dao09Impl(this);
        }
        return dao09;
      }
    }
  }

  /**
   * Same pattern for Dao10. While one thread creates an Impl, other getters wait on the same lock.
   */
  @Override
  public Dao10 getDao10() {
    if (dao10 != null) {
      return dao10;
    } else {
      synchronized(this) {
        if(dao10 == null) {
          dao10 = new Dao10Impl(this);
        }
        return dao10;
      }
    }
  }

  /**
   * Builds Dao11Impl on first call and returns the same instance afterwards.
   */
  @Override
  public Dao11 getDao11() {
    if (dao11 != null) {
      return dao11;
    } else {
      synchronized(this) {
        if(dao11 == null) {
          dao11 = new Dao11Impl(this);
        }
        return dao11;
      }
    }
  }

  /**
   * Lazily creates the single Dao12 instance. Nothing in this class sets dao12 back to null.
   */
  @Override
  public Dao12 getDao12() {
    if (dao12 != null) {
      return dao12;
    } else {
      synchronized(this) {
        if(dao12 == null) {
          dao12 = new Dao12Impl(this);
        }
        return dao12;
      }
    }
  }

  /**
   * Same double-checked creation for Dao13, with an unlocked fast path once it is set.
   */
  @Override
  public Dao13 getDao13() {
    if (dao13 != null) {
      return dao13;
    } else {
      synchronized(this) {
        if(dao13 == null) {
          dao13 = new Dao13Impl(this);
        }
        return dao13;
      }
    }
  }

  /**
   * Returns the one Dao14Impl bound to this database, creating it on first use.
   */
  @Override
  public Dao14 getDao14() {
    if (dao14 != null) {
      return dao14;
    } else {
      synchronized(this) {
        if(dao14 == null) {
          dao14 = new Dao14Impl(this);
        }
        return dao14;
      }
    }
  }

  /**
   * Same pattern for Dao15; the second null test under the lock prevents a duplicate Impl.
   */
  @Override
  public Dao15 getDao15() {
    if (dao15 != null) {
      return dao15;
    } else {
      synchronized(this) {
        if(dao15 == null) {
          dao15 = new Dao15Impl(this);
        }
        return dao15;
      }
    }
  }

  /**
   * Creates Dao16Impl once and then serves it from the volatile field.
   */
  @Override
  public Dao16 getDao16() {
    if (dao16 != null) {
      return dao16;
    } else {
      synchronized(this) {
        if(dao16 == null) {
          dao16 = new Dao16Impl(this);
        }
        return dao16;
      }
    }
  }

  /**
   * Returns the cached Dao17, building it under the database-wide lock when absent.
   */
  @Override
  public Dao17 getDao17() {
    if (dao17 != null) {
      return dao17;
    } else {
      synchronized(this) {
        if(dao17 == null) {
          dao17 = new Dao17Impl(this);
        }
        return dao17;
      }
    }
  }

  /**
   * Same double-checked creation for Dao18, bound to this database.
   */
  @Override
  public Dao18 getDao18() {
    if (dao18 != null) {
      return dao18;
    } else {
      synchronized(this) {
        if(dao18 == null) {
          dao18 = new Dao18Impl(this);
        }
        return dao18;
      }
    }
  }

  /**
   * Lazily builds Dao19Impl; later calls take the lock-free branch.
   */
  @Override
  public Dao19 getDao19() {
    if (dao19 != null) {
      return dao19;
    } else {
      synchronized(this) {
        if(dao19 == null) {
          dao19 = new Dao19Impl(this);
        }
        return dao19;
      }
    }
  }

  /**
   * Returns the single Dao20, the last of the 20 DAO interfaces this class serves, creating
   * Dao20Impl on first use.
   */
  @Override
  public Dao20 getDao20() {
    if (dao20 != null) {
      return dao20;
    } else {
      synchronized(this) {
        if(dao20 == null) {
          dao20 = new Dao20Impl(this);
        }
        return dao20;
      }
    }
  }
}
