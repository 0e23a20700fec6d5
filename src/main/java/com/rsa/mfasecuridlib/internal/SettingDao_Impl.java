/*
 * Implements SettingDao with Room's adapters: insert and update each run one statement in their
 * own transaction, and findById maps the first matching row from a cursor. Both adapters bind the
 * same four columns in the same order, turning a null value into SQL NULL. The reader finds
 * columns by name, so the entity fields, the SQL strings and __readSettingEntity must change
 * together.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * {@link SettingDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingDao_Impl implements SettingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SettingEntity> __insertionAdapterOfSettingEntity;
  private final EntityDeletionOrUpdateAdapter<SettingEntity> __updateAdapterOfSettingEntity;

  public SettingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettingEntity = new EntityInsertionAdapter<SettingEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns id 0 into NULL so SQLite picks the row id: an entity with id 0 gets
        // the next rowid, one with id 8 is stored as row 8; OR ABORT makes an existing id fail the
        // insert instead of replacing the row.
        return "INSERT OR ABORT INTO `setting` (`id`,`type`,`value`,`status`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettingEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.type);
        if (value.value == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.value);
        }
        stmt.bindLong(4, value.status);
      }
    };
    this.__updateAdapterOfSettingEntity = new EntityDeletionOrUpdateAdapter<SettingEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, at 1 in SET and at 5 in WHERE, so an update never moves a row to
        // another id; if no row has that id, nothing changes.
        return "UPDATE OR ABORT `setting` SET `id` = ?,`type` = ?,`value` = ?,`status` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettingEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.type);
        if (value.value == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.value);
        }
        stmt.bindLong(4, value.status);
        stmt.bindLong(5, value.id);
      }
    };
  }

  @Override
  public long insert(final SettingEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigned, which for a nonzero entity id equals that id.
      final long _result = __insertionAdapterOfSettingEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SettingEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The number of updated rows is dropped, so the caller cannot tell whether a row matched.
      __updateAdapterOfSettingEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SettingEntity findById(final int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM setting WHERE id = ?", 1);
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __readSettingEntity(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static SettingEntity __readSettingEntity(final Cursor _cursor) {
    final SettingEntity _item = new SettingEntity();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    _item.type = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "type"));
    final int _indexValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
    _item.value = _cursor.isNull(_indexValue) ? null : _cursor.getString(_indexValue);
    _item.status = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "status"));
    return _item;
  }
}
