/*
 * Implements the option_protected queries by binding the authenticator id into SQLite statements
 * on the Room database. Lookups go through a pooled RoomSQLiteQuery and a cursor. Deletes go
 * through one shared prepared statement run inside a transaction. __readOptionProtectedEntity
 * turns the cursor's current row into an entity by column name.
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
 * {@link OptionProtectedDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OptionProtectedDao_Impl implements OptionProtectedDao {
  private final RoomDatabase __db;

  // One compiled DELETE reused across calls; each acquire must be paired with a release so the
  // statement is handed back for the next caller.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAuthenticatorId;

  public OptionProtectedDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfDeleteByAuthenticatorId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM option_protected WHERE authenticator_id = ?";
      }
    };
  }

  @Override
  public OptionProtectedEntity findByAuthenticatorId(final long authenticatorId) {
    // Takes a pooled query with one bind slot; it must be released in the finally block so the
    // pool gets it back even when reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM option_protected WHERE authenticator_id = ?", 1);
    _statement.bindLong(1, authenticatorId);
    // Throws when called from inside a suspending Room transaction, where a blocking query on this
    // thread is not allowed.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Only the first matching row is read: no match gives null, and further rows for the same
      // authenticator id are ignored.
      return _cursor.moveToFirst() ? __readOptionProtectedEntity(_cursor) : null;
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
    // The delete commits only if executeUpdateDelete returns without throwing; otherwise
    // endTransaction rolls it back.
    __db.beginTransaction();
    try {
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, so the shared statement goes back even when the delete throws.
      __preparedStmtOfDeleteByAuthenticatorId.release(_statement);
    }
  }

  // Columns are found by name, so their order in SELECT * does not matter; a column absent from
  // the cursor makes getColumnIndexOrThrow throw.
  private static OptionProtectedEntity __readOptionProtectedEntity(final Cursor _cursor) {
    final OptionProtectedEntity _item = new OptionProtectedEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    _item.authenticatorId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "authenticator_id"));
    final int _indexFidoFeature = CursorUtil.getColumnIndexOrThrow(_cursor, "fido_feature");
    // isNull is checked first so that a SQL NULL becomes a Java null in the nullable string
    // fields.
    _item.fidoFeature = _cursor.isNull(_indexFidoFeature) ? null : _cursor.getString(_indexFidoFeature);
    final int _indexQrcodeFeature = CursorUtil.getColumnIndexOrThrow(_cursor, "qrcode_feature");
    _item.qrcodeFeature = _cursor.isNull(_indexQrcodeFeature) ? null : _cursor.getString(_indexQrcodeFeature);
    final int _indexDefendFeature = CursorUtil.getColumnIndexOrThrow(_cursor, "defend_feature");
    _item.defendFeature = _cursor.isNull(_indexDefendFeature) ? null : _cursor.getString(_indexDefendFeature);
    final int _indexShieldFeature = CursorUtil.getColumnIndexOrThrow(_cursor, "shield_feature");
    _item.shieldFeature = _cursor.isNull(_indexShieldFeature) ? null : _cursor.getString(_indexShieldFeature);
    final int _indexDefendLicense = CursorUtil.getColumnIndexOrThrow(_cursor, "defend_license");
    _item.defendLicense = _cursor.isNull(_indexDefendLicense) ? null : _cursor.getString(_indexDefendLicense);
    // defendTimestamp and fidoBleFeature are primitives read without a null check, so a NULL in
    // these columns comes back as 0.
    _item.defendTimestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "defend_timestamp"));
    final int _indexDefendUnlock = CursorUtil.getColumnIndexOrThrow(_cursor, "defend_unlock");
    _item.defendUnlock = _cursor.isNull(_indexDefendUnlock) ? null : _cursor.getString(_indexDefendUnlock);
    _item.fidoBleFeature = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "fido_ble_feature"));
    return _item;
  }
}
