package com.rsa.mfasecuridlib.internal;

import androidx.room.RoomDatabase;

/**
 * {@link FidoUserDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FidoUserDao_Impl implements FidoUserDao {
  private final RoomDatabase __db;

  public FidoUserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
