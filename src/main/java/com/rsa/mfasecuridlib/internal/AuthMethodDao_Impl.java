/*
 * Runs the auth_method statements of AuthMethodDao against the RoomDatabase given to the
 * constructor. Inserts and deletes each run in their own transaction that commits only when the
 * statement returns without throwing, while the query runs outside one. The insert adapter and the
 * shared delete statement are built once in the constructor and reused on every call. Rows are
 * mapped back to AuthMethodEntity objects by __readAuthMethodEntity.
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

import java.util.ArrayList;
import java.util.List;

/**
 * {@link AuthMethodDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AuthMethodDao_Impl implements AuthMethodDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AuthMethodEntity> __insertionAdapterOfAuthMethodEntity;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAuthenticatorId;

  public AuthMethodDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAuthMethodEntity = new EntityInsertionAdapter<AuthMethodEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a new entity with id 0 gets a rowid chosen by
        // SQLite; a non-zero id is inserted as given, and OR ABORT makes a clash with an existing
        // id throw instead of replacing the row.
        return "INSERT OR ABORT INTO `auth_method` (`id`,`uuid`,`authenticator_id`,`type`,`token_id`,`fido_id`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AuthMethodEntity value) {
        // The id is always bound, even when 0, because the nullif in the SQL decides whether it is
        // kept.
        stmt.bindLong(1, value.id);
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        stmt.bindLong(3, value.authenticatorId);
        stmt.bindLong(4, value.type);
        // tokenId and fidoId are plain longs, so a method without a token or FIDO row stores 0,
        // the field's default, never NULL.
        stmt.bindLong(5, value.tokenId);
        stmt.bindLong(6, value.fidoId);
      }
    };
    // One compiled DELETE is shared by all calls; acquire and release hand it out and take it
    // back.
    this.__preparedStmtOfDeleteByAuthenticatorId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM auth_method WHERE authenticator_id = ?";
      }
    };
  }

  @Override
  public long insert(final AuthMethodEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the new row, for example the fresh id SQLite picked when the entity's
      // id was 0; if this throws, endTransaction rolls back.
      final long _result = __insertionAdapterOfAuthMethodEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AuthMethodEntity> getByAuthenticatorId(final long authenticatorId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM auth_method WHERE authenticator_id = ?", 1);
    _statement.bindLong(1, authenticatorId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An authenticator with no methods gives an empty list, never null.
      final List<AuthMethodEntity> _result = new ArrayList<AuthMethodEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__readAuthMethodEntity(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByAuthenticatorId(final long authenticatorId) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction starts and released only after endTransaction,
    // so the next caller never gets it while it is still executing.
    final SupportSQLiteStatement _statement = __preparedStmtOfDeleteByAuthenticatorId.acquire();
    _statement.bindLong(1, authenticatorId);
    __db.beginTransaction();
    try {
      // Deleting for an id with no rows changes nothing and raises no error.
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAuthenticatorId.release(_statement);
    }
  }

  // Column indexes are looked up by name, so column order does not matter; a missing column
  // throws. Only uuid is checked for NULL, the numeric columns are read directly.
  private static AuthMethodEntity __readAuthMethodEntity(final Cursor _cursor) {
    final AuthMethodEntity _item = new AuthMethodEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    final int _indexUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
    _item.uuid = _cursor.isNull(_indexUuid) ? null : _cursor.getString(_indexUuid);
    _item.authenticatorId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "authenticator_id"));
    _item.type = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "type"));
    _item.tokenId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "token_id"));
    _item.fidoId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "fido_id"));
    return _item;
  }
}
