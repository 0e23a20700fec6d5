package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * {@link EnrolledDeviceDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EnrolledDeviceDao_Impl implements EnrolledDeviceDao {
  private final RoomDatabase __db;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUserId;

  public EnrolledDeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfDeleteByUserId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM enrolled_device WHERE user_id = ?";
      }
    };
  }

  @Override
  public EnrolledDeviceEntity findByUserId(final long userId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM enrolled_device WHERE user_id = ?", 1);
    _statement.bindLong(1, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __readEnrolledDeviceEntity(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByUserId(final long userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _statement = __preparedStmtOfDeleteByUserId.acquire();
    _statement.bindLong(1, userId);
    __db.beginTransaction();
    try {
      _statement.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUserId.release(_statement);
    }
  }

  private static EnrolledDeviceEntity __readEnrolledDeviceEntity(final Cursor _cursor) {
    final EnrolledDeviceEntity _item = new EnrolledDeviceEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    _item.userId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "user_id"));
    final int _indexName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    _item.name = _cursor.isNull(_indexName) ? null : _cursor.getString(_indexName);
    final int _indexOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "os_version");
    _item.osVersion = _cursor.isNull(_indexOsVersion) ? null : _cursor.getString(_indexOsVersion);
    final int _indexPushToken = CursorUtil.getColumnIndexOrThrow(_cursor, "push_token");
    _item.pushToken = _cursor.isNull(_indexPushToken) ? null : _cursor.getString(_indexPushToken);
    _item.forceUpdate = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "force_update"));
    final int _indexAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
    _item.appVersion = _cursor.isNull(_indexAppVersion) ? null : _cursor.getString(_indexAppVersion);
    final int _indexSdkVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_version");
    _item.sdkVersion = _cursor.isNull(_indexSdkVersion) ? null : _cursor.getString(_indexSdkVersion);
    final int _indexAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
    _item.appId = _cursor.isNull(_indexAppId) ? null : _cursor.getString(_indexAppId);
    return _item;
  }
}
