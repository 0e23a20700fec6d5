/*
 * Runs the pin_policy queries through Room's runtime helpers. A lookup binds the authenticator id
 * into a pooled query, reads at most the first matching row and maps it with
 * __readPinPolicyEntity; a delete reuses one prepared statement inside a transaction. Cursors,
 * queries and statements are released in finally blocks, so they go back to Room's pools even when
 * the read or delete throws.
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
 * {@link PinPolicyDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PinPolicyDao_Impl implements PinPolicyDao {
  private final RoomDatabase __db;

  // Created once and handed out by acquire; release must follow each use so the statement can be
  // reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAuthenticatorId;

  public PinPolicyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfDeleteByAuthenticatorId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM pin_policy WHERE authenticator_id = ?";
      }
    };
  }

  @Override
  public PinPolicyEntity findByAuthenticatorId(final long authenticatorId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM pin_policy WHERE authenticator_id = ?", 1);
    _statement.bindLong(1, authenticatorId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Null when no row matches; if several rows share the authenticator id, only the first the
      // cursor returns is mapped.
      return _cursor.moveToFirst() ? __readPinPolicyEntity(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByAuthenticatorId(final long authenticatorId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _statement = __preparedStmtOfDeleteByAuthenticatorId.acquire();
    _statement.bindLong(1, authenticatorId);
    // Begun after binding; without setTransactionSuccessful, endTransaction rolls the delete back.
    __db.beginTransaction();
    try {
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAuthenticatorId.release(_statement);
    }
  }

  // Finds each column by name and throws if it is missing, so the entity's column names and these
  // strings must match.
  private static PinPolicyEntity __readPinPolicyEntity(final Cursor _cursor) {
    final PinPolicyEntity _item = new PinPolicyEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    _item.authenticatorId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "authenticator_id"));
    _item.pinRequired = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "pin_required"));
    _item.pinMinLength = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "pin_min_length"));
    _item.pendingDisablement = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "pending_disablement"));
    _item.pendingEnablement = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "pending_enablement"));
    _item.policySyncExpiration = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "policy_sync_expiration"));
    return _item;
  }
}
