package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * {@link LicenseDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LicenseDao_Impl implements LicenseDao {
  private final RoomDatabase __db;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAuthenticatorId;

  public LicenseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfDeleteByAuthenticatorId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM license WHERE authenticator_id = ?";
      }
    };
  }

  @Override
  public LicenseEntity findByAuthenticatorId(final long authenticatorId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM license WHERE authenticator_id = ?", 1);
    _statement.bindLong(1, authenticatorId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __readLicenseEntity(_cursor) : null;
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
    __db.beginTransaction();
    try {
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAuthenticatorId.release(_statement);
    }
  }

  private static LicenseEntity __readLicenseEntity(final Cursor _cursor) {
    final LicenseEntity _item = new LicenseEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    _item.authenticatorId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "authenticator_id"));
    final int _indexMasterLicense = CursorUtil.getColumnIndexOrThrow(_cursor, "master_license");
    _item.masterLicense = _cursor.isNull(_indexMasterLicense) ? null : _cursor.getString(_indexMasterLicense);
    final int _indexCustomerLicense = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_license");
    _item.customerLicense = _cursor.isNull(_indexCustomerLicense) ? null : _cursor.getString(_indexCustomerLicense);
    _item.timestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp"));
    return _item;
  }
}
