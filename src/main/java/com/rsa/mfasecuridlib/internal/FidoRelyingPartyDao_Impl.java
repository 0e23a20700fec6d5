package com.rsa.mfasecuridlib.internal;

import androidx.room.RoomDatabase;

/**
 * {@link FidoRelyingPartyDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FidoRelyingPartyDao_Impl implements FidoRelyingPartyDao {
  private final RoomDatabase __db;

  public FidoRelyingPartyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
