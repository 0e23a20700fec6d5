/*
 * Room-generated UserDao implementation. The constructor compiles two reusable delete statements.
 * Lookups acquire a pooled one-argument query, read only the first row by column name, and release
 * cursor and query in finally. Deletes run inside a transaction that commits only once
 * setTransactionSuccessful is reached.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * {@link UserDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAuthenticatorId;
  private final SharedSQLiteStatement __preparedStmtOfDeleteUnusedTenants;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each shared statement is reused across calls; every acquire must be matched by a release, as
    // the delete methods do in finally.
    this.__preparedStmtOfDeleteByAuthenticatorId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user WHERE authenticator_id = ?";
      }
    };
    this.__preparedStmtOfDeleteUnusedTenants = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM tenant WHERE id NOT IN (SELECT tenant_id FROM user)";
      }
    };
  }

  @Override
  public UserRecord findUser(final String userId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user WHERE user_id = ?", 1);
    // A null userId binds SQL NULL, and user_id = NULL is never true in SQL, so no row is found
    // and null is returned.
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // When several users share a user_id, only the row the cursor yields first is returned.
      return _cursor.moveToFirst() ? __readUserRecord(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserRecord findByAuthenticatorId(final long authenticatorId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user WHERE authenticator_id = ?", 1);
    _statement.bindLong(1, authenticatorId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __readUserRecord(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByAuthenticatorId(final long authenticatorId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released after it ends, in
    // finally, so it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _statement = __preparedStmtOfDeleteByAuthenticatorId.acquire();
    _statement.bindLong(1, authenticatorId);
    __db.beginTransaction();
    try {
      // The count of deleted rows is ignored; an authenticator with no users deletes nothing and
      // still commits. Tenants left without users stay until deleteUnusedTenants runs.
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAuthenticatorId.release(_statement);
    }
  }

  @Override
  public TenantRecord findTenant(final String tenantId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tenant WHERE tenant_id = ?", 1);
    // As with user lookups, a null tenantId matches nothing, because a comparison with NULL is
    // never true.
    if (tenantId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, tenantId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __readTenantRecord(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TenantRecord findTenantById(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tenant WHERE id = ?", 1);
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __readTenantRecord(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteUnusedTenants() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _statement = __preparedStmtOfDeleteUnusedTenants.acquire();
    __db.beginTransaction();
    try {
      // The subquery reads user.tenant_id, a row id of tenant, so a tenant survives only while
      // some user points at its id. With an empty user table, every tenant is deleted.
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUnusedTenants.release(_statement);
    }
  }

  // Looks columns up by name, so the column order of SELECT * does not matter, but a missing
  // column makes getColumnIndexOrThrow throw. Null text columns stay null through isNull.
  private static TenantRecord __readTenantRecord(final Cursor _cursor) {
    final TenantRecord _item = new TenantRecord();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    final int _indexName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    _item.name = _cursor.isNull(_indexName) ? null : _cursor.getString(_indexName);
    final int _indexAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
    _item.alias = _cursor.isNull(_indexAlias) ? null : _cursor.getString(_indexAlias);
    final int _indexTenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "tenant_id");
    _item.tenantId = _cursor.isNull(_indexTenantId) ? null : _cursor.getString(_indexTenantId);
    return _item;
  }

  // Maps a user row the same way. authenticator_id and tenant_id are read as longs without a null
  // check because the entity holds them as primitives.
  private static UserRecord __readUserRecord(final Cursor _cursor) {
    final UserRecord _item = new UserRecord();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    _item.authenticatorId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "authenticator_id"));
    // tenantId here is the tenant's row id, the key findTenantById takes, not TenantRecord's
    // tenant_id string.
    _item.tenantId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "tenant_id"));
    final int _indexUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    _item.userId = _cursor.isNull(_indexUserId) ? null : _cursor.getString(_indexUserId);
    final int _indexEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
    _item.email = _cursor.isNull(_indexEmail) ? null : _cursor.getString(_indexEmail);
    final int _indexAccountState = CursorUtil.getColumnIndexOrThrow(_cursor, "account_state");
    _item.accountState = _cursor.isNull(_indexAccountState) ? null : _cursor.getString(_indexAccountState);
    return _item;
  }
}
