/*
 * Binds CryptoKeyEntity fields to fixed SQL, runs each write in its own transaction and maps
 * cursor columns back by name. The insert adapter and the delete statement are built once in the
 * constructor and reused on every call. The select query is acquired and released within each
 * call.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * {@link CryptoKeyDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CryptoKeyDao_Impl implements CryptoKeyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CryptoKeyEntity> __insertionAdapterOfCryptoKeyEntity;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByType;

  public CryptoKeyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCryptoKeyEntity = new EntityInsertionAdapter<CryptoKeyEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity with the default id gets a row id
        // from SQLite; OR ABORT makes a conflicting insert fail.
        return "INSERT OR ABORT INTO `crypto_key` (`id`,`type`,`value`,`status`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CryptoKeyEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.type);
        // A null value is bound as SQL NULL, since bindString takes no null.
        if (value.value == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.value);
        }
        stmt.bindLong(4, value.status);
      }
    };
    this.__preparedStmtOfDeleteByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM crypto_key WHERE type = ?";
      }
    };
  }

  @Override
  public long insert(final CryptoKeyEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigned, or the given id when it was non-zero.
      final long _result = __insertionAdapterOfCryptoKeyEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public CryptoKeyEntity findByType(final int type) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM crypto_key WHERE type = ?", 1);
    _statement.bindLong(1, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Only the first matching row is read, or null comes back when there is none; the query has
      // no ORDER BY, so if several rows share a type, which one comes first is not fixed.
      return _cursor.moveToFirst() ? __readCryptoKeyEntity(_cursor) : null;
    } finally {
      // The cursor is closed and the pooled query released even when reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByType(final int type) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken here and handed back in finally, after the transaction has
    // ended.
    final SupportSQLiteStatement _statement = __preparedStmtOfDeleteByType.acquire();
    _statement.bindLong(1, type);
    __db.beginTransaction();
    try {
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByType.release(_statement);
    }
  }

  private static CryptoKeyEntity __readCryptoKeyEntity(final Cursor _cursor) {
    final CryptoKeyEntity _item = new CryptoKeyEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    _item.type = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "type"));
    final int _indexValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
    // A NULL value column stays null instead of being read as a string.
    _item.value = _cursor.isNull(_indexValue) ? null : _cursor.getString(_indexValue);
    _item.status = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "status"));
    return _item;
  }
}
