package com.rsa.mfasecuridlib.internal;

import androidx.room.RoomDatabase;

/**
 * {@link FidoPinDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FidoPinDao_Impl implements FidoPinDao {
  private final RoomDatabase __db;

  public FidoPinDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
