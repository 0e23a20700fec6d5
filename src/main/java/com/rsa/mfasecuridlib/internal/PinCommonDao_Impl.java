package com.rsa.mfasecuridlib.internal;

import androidx.room.RoomDatabase;

/**
 * {@link PinCommonDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PinCommonDao_Impl implements PinCommonDao {
  private final RoomDatabase __db;

  public PinCommonDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
