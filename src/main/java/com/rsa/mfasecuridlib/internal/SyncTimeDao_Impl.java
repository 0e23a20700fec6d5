package com.rsa.mfasecuridlib.internal;

import androidx.room.RoomDatabase;

/**
 * {@link SyncTimeDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncTimeDao_Impl implements SyncTimeDao {
  private final RoomDatabase __db;

  public SyncTimeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
