/*
 * Runs the authenticator statements of AuthenticatorDao against the RoomDatabase given to the
 * constructor. Insert, update and delete each run in their own transaction, committed only when
 * the statement finishes without throwing; the two lookups run without one. The insert and update
 * adapters and the shared delete statement are created once here and reused on every call. Rows
 * read by either lookup are turned into AuthenticatorEntity objects by the same
 * __readAuthenticatorEntity.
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

import java.util.ArrayList;
import java.util.List;

/**
 * {@link AuthenticatorDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AuthenticatorDao_Impl implements AuthenticatorDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AuthenticatorEntity> __insertionAdapterOfAuthenticatorEntity;
  private final EntityDeletionOrUpdateAdapter<AuthenticatorEntity> __updateAdapterOfAuthenticatorEntity;
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public AuthenticatorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAuthenticatorEntity = new EntityInsertionAdapter<AuthenticatorEntity>(__db) {
      @Override
      public String createQuery() {
        // A bound id of 0 becomes NULL through nullif, so SQLite assigns the rowid; any other id
        // is written as given, and OR ABORT makes a duplicate id throw rather than overwrite the
        // existing authenticator.
        return "INSERT OR ABORT INTO `authenticator` (`id`,`uuid`,`friendly_name`,`type`,`pin_protected`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AuthenticatorEntity value) {
        // The id is bound unconditionally because the nullif in the SQL handles the 0 case.
        stmt.bindLong(1, value.id);
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        if (value.friendlyName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.friendlyName);
        }
        stmt.bindLong(4, value.type);
        // pinProtected is stored as an integer column, not a boolean.
        stmt.bindLong(5, value.pinProtected);
      }
    };
    this.__updateAdapterOfAuthenticatorEntity = new EntityDeletionOrUpdateAdapter<AuthenticatorEntity>(__db) {
      @Override
      public String createQuery() {
        // The row is chosen by the entity's id in the WHERE clause and id is also rewritten to the
        // same value; for example an entity with id 7 and a new friendly name replaces every
        // column of row 7, while an id matching no row updates nothing without an error.
        return "UPDATE OR ABORT `authenticator` SET `id` = ?,`uuid` = ?,`friendly_name` = ?,`type` = ?,`pin_protected` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AuthenticatorEntity value) {
        stmt.bindLong(1, value.id);
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        if (value.friendlyName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.friendlyName);
        }
        stmt.bindLong(4, value.type);
        stmt.bindLong(5, value.pinProtected);
        // The sixth parameter is the WHERE id, bound from the same field as the first.
        stmt.bindLong(6, value.id);
      }
    };
    // A single compiled DELETE is shared between calls and must be released after each use.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM authenticator WHERE id = ?";
      }
    };
  }

  @Override
  public long insert(final AuthenticatorEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted row, the id to store as authenticatorId in that
      // authenticator's method rows; a throw here leaves the transaction unmarked so
      // endTransaction rolls it back.
      final long _result = __insertionAdapterOfAuthenticatorEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AuthenticatorEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this one entity; its changed-row count is not returned by
      // update.
      __updateAdapterOfAuthenticatorEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AuthenticatorEntity> getByType(final int type) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM authenticator WHERE type = ?", 1);
    _statement.bindLong(1, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A type with no authenticators yields an empty list, never null.
      final List<AuthenticatorEntity> _result = new ArrayList<AuthenticatorEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__readAuthenticatorEntity(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AuthenticatorEntity getById(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM authenticator WHERE id = ?", 1);
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Only the first row is read; since id is the primary key there is at most one.
      return _cursor.moveToFirst() ? __readAuthenticatorEntity(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it returns to the shared slot even when the delete throws.
    final SupportSQLiteStatement _statement = __preparedStmtOfDeleteById.acquire();
    _statement.bindLong(1, id);
    __db.beginTransaction();
    try {
      // An id with no matching row deletes nothing and raises no error.
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_statement);
    }
  }

  // Columns are found by name, so a missing one throws; uuid and friendly_name become null for SQL
  // NULL, while type and pin_protected are read as ints directly.
  private static AuthenticatorEntity __readAuthenticatorEntity(final Cursor _cursor) {
    final AuthenticatorEntity _item = new AuthenticatorEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    final int _indexUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
    _item.uuid = _cursor.isNull(_indexUuid) ? null : _cursor.getString(_indexUuid);
    final int _indexFriendlyName = CursorUtil.getColumnIndexOrThrow(_cursor, "friendly_name");
    _item.friendlyName = _cursor.isNull(_indexFriendlyName) ? null : _cursor.getString(_indexFriendlyName);
    _item.type = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "type"));
    _item.pinProtected = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "pin_protected"));
    return _item;
  }
}
