/*
 * Room-generated TokenDao implementation. The constructor builds an insertion adapter, an update
 * adapter and a shared delete statement on the given database. Insert, update and delete each run
 * inside a transaction that commits only once setTransactionSuccessful is reached. Both lookups
 * acquire a pooled query, read the first row through __readTokenEntity, and release cursor and
 * query in finally. The column order in each SQL string must match the bind indexes used for it.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * {@link TokenDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TokenDao_Impl implements TokenDao {
  private final RoomDatabase __db;

  // The two adapters and the delete statement compile their SQL on first use and are reused across
  // calls on this database.
  private final EntityInsertionAdapter<TokenEntity> __insertionAdapterOfTokenEntity;
  private final EntityDeletionOrUpdateAdapter<TokenEntity> __updateAdapterOfTokenEntity;
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public TokenDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTokenEntity = new EntityInsertionAdapter<TokenEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a fresh TokenEntity (id 0) gets a rowid from
        // SQLite. A nonzero id is stored as given, and if that id already exists OR ABORT fails
        // the statement.
        return "INSERT OR ABORT INTO `token` (`id`,`serial_number`,`nickname`,`expiration_date`,`pin_type`,`interval`,`length`,`root_seed`,`otp_mode`,`device_binding_data`,`algorithm`,`birthdate`,`max_tx_count`,`signature_count`,`last_tx_time`,`device_compliance`,`disabled`,`token_hash`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenEntity value) {
        // Bind indexes follow the column list, from 1 for id and 2 for serial_number up to 18 for
        // token_hash.
        stmt.bindLong(1, value.id);
        // Reference fields bind SQL NULL when they are null. Primitive fields always bind a
        // number, so an unset int or long is stored as 0, not NULL.
        if (value.serialNumber == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.serialNumber);
        }
        if (value.nickname == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.nickname);
        }
        stmt.bindLong(4, value.expirationDate);
        stmt.bindLong(5, value.pinType);
        stmt.bindLong(6, value.interval);
        stmt.bindLong(7, value.length);
        // rootSeed and tokenHash are stored as BLOBs holding the array's bytes.
        if (value.rootSeed == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.rootSeed);
        }
        stmt.bindLong(9, value.otpMode);
        if (value.deviceBindingData == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.deviceBindingData);
        }
        stmt.bindLong(11, value.algorithm);
        stmt.bindLong(12, value.birthdate);
        stmt.bindLong(13, value.maxTxCount);
        stmt.bindLong(14, value.signatureCount);
        stmt.bindLong(15, value.lastTxTime);
        stmt.bindLong(16, value.deviceCompliance);
        stmt.bindLong(17, value.disabled);
        if (value.tokenHash == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindBlob(18, value.tokenHash);
        }
      }
    };
    this.__updateAdapterOfTokenEntity = new EntityDeletionOrUpdateAdapter<TokenEntity>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is rewritten from the entity, so fields left at their
        // defaults overwrite the stored values. Parameter 19 picks the row.
        return "UPDATE OR ABORT `token` SET `id` = ?,`serial_number` = ?,`nickname` = ?,`expiration_date` = ?,`pin_type` = ?,`interval` = ?,`length` = ?,`root_seed` = ?,`otp_mode` = ?,`device_binding_data` = ?,`algorithm` = ?,`birthdate` = ?,`max_tx_count` = ?,`signature_count` = ?,`last_tx_time` = ?,`device_compliance` = ?,`disabled` = ?,`token_hash` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenEntity value) {
        stmt.bindLong(1, value.id);
        if (value.serialNumber == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.serialNumber);
        }
        if (value.nickname == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.nickname);
        }
        stmt.bindLong(4, value.expirationDate);
        stmt.bindLong(5, value.pinType);
        stmt.bindLong(6, value.interval);
        stmt.bindLong(7, value.length);
        if (value.rootSeed == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.rootSeed);
        }
        stmt.bindLong(9, value.otpMode);
        if (value.deviceBindingData == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.deviceBindingData);
        }
        stmt.bindLong(11, value.algorithm);
        stmt.bindLong(12, value.birthdate);
        stmt.bindLong(13, value.maxTxCount);
        stmt.bindLong(14, value.signatureCount);
        stmt.bindLong(15, value.lastTxTime);
        stmt.bindLong(16, value.deviceCompliance);
        stmt.bindLong(17, value.disabled);
        if (value.tokenHash == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindBlob(18, value.tokenHash);
        }
        // Parameter 19 is the WHERE id. Binding value.id both here and at 1 keeps the id
        // unchanged. An id with no row updates nothing and raises no error.
        stmt.bindLong(19, value.id);
      }
    };
    // Shared delete statement; deleteById acquires it and must release it after each use.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM token WHERE id = ?";
      }
    };
  }

  @Override
  public long insert(final TokenEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the new rowid. If the insert aborts, it throws before
      // setTransactionSuccessful, and endTransaction then rolls back.
      final long _result = __insertionAdapterOfTokenEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TokenEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is dropped here; a missing id still
      // commits an empty transaction.
      __updateAdapterOfTokenEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TokenEntity getById(final long id) {
    // acquire takes a pooled query with one argument slot. The release in finally returns it to
    // the pool, so the query must not be used after this method returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM token WHERE id = ?", 1);
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    // false asks DBUtil not to copy the cursor, and null passes no cancellation signal; the cursor
    // is read while open and closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The primary key matches at most one row; no row gives null.
      return _cursor.moveToFirst() ? __readTokenEntity(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TokenEntity findBySerialNumber(final String serialNumber) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM token WHERE serial_number = ?", 1);
    // A null serialNumber binds SQL NULL, and serial_number = NULL is never true. Tokens with a
    // null serial number are therefore not found, and null is returned.
    if (serialNumber == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, serialNumber);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // When several tokens share a serial number, only the first row the cursor yields is
      // returned.
      return _cursor.moveToFirst() ? __readTokenEntity(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it is returned even when the delete throws.
    final SupportSQLiteStatement _statement = __preparedStmtOfDeleteById.acquire();
    _statement.bindLong(1, id);
    __db.beginTransaction();
    try {
      // Rows removed are not counted; deleting an absent id commits without effect.
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_statement);
    }
  }

  // Reads each column by name through getColumnIndexOrThrow, so the column order of SELECT * does
  // not matter, but a missing column throws. Only text and blob columns are checked with isNull,
  // which keeps SQL NULL as Java null.
  private static TokenEntity __readTokenEntity(final Cursor _cursor) {
    final TokenEntity _item = new TokenEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    final int _indexSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
    _item.serialNumber = _cursor.isNull(_indexSerialNumber) ? null : _cursor.getString(_indexSerialNumber);
    final int _indexNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
    _item.nickname = _cursor.isNull(_indexNickname) ? null : _cursor.getString(_indexNickname);
    _item.expirationDate = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date"));
    _item.pinType = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "pin_type"));
    _item.interval = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "interval"));
    _item.length = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "length"));
    final int _indexRootSeed = CursorUtil.getColumnIndexOrThrow(_cursor, "root_seed");
    _item.rootSeed = _cursor.isNull(_indexRootSeed) ? null : _cursor.getBlob(_indexRootSeed);
    _item.otpMode = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "otp_mode"));
    final int _indexDeviceBindingData = CursorUtil.getColumnIndexOrThrow(_cursor, "device_binding_data");
    _item.deviceBindingData = _cursor.isNull(_indexDeviceBindingData) ? null : _cursor.getString(_indexDeviceBindingData);
    _item.algorithm = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "algorithm"));
    _item.birthdate = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "birthdate"));
    _item.maxTxCount = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "max_tx_count"));
    _item.signatureCount = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "signature_count"));
    _item.lastTxTime = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "last_tx_time"));
    _item.deviceCompliance = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "device_compliance"));
    _item.disabled = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "disabled"));
    final int _indexTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "token_hash");
    _item.tokenHash = _cursor.isNull(_indexTokenHash) ? null : _cursor.getBlob(_indexTokenHash);
    return _item;
  }
}
