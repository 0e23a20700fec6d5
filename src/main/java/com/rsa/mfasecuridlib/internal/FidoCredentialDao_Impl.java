package com.rsa.mfasecuridlib.internal;

import androidx.room.RoomDatabase;

/**
 * {@link FidoCredentialDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FidoCredentialDao_Impl implements FidoCredentialDao {
  private final RoomDatabase __db;

  public FidoCredentialDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
