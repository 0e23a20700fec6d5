package com.rsa.mfasecuridlib.internal;

import androidx.room.RoomDatabase;

/**
 * {@link FidoConfigDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FidoConfigDao_Impl implements FidoConfigDao {
  private final RoomDatabase __db;

  public FidoConfigDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
