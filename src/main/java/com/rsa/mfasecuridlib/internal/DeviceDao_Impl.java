package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * {@link DeviceDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceDao_Impl implements DeviceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeviceEntity> __insertionAdapterOfDeviceEntity;

  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceEntity = new EntityInsertionAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `device` (`id`,`name`,`sdk_id`,`status`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.sdkId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.sdkId);
        }
        stmt.bindLong(4, value.status);
      }
    };
  }

  @Override
  public long insert(final DeviceEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfDeviceEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeviceEntity getDevice() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM device ORDER BY id LIMIT 1", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __readDeviceEntity(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static DeviceEntity __readDeviceEntity(final Cursor _cursor) {
    final DeviceEntity _item = new DeviceEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    final int _indexName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    _item.name = _cursor.isNull(_indexName) ? null : _cursor.getString(_indexName);
    final int _indexSdkId = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_id");
    _item.sdkId = _cursor.isNull(_indexSdkId) ? null : _cursor.getString(_indexSdkId);
    _item.status = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "status"));
    return _item;
  }
}
