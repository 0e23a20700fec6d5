package com.rsa.mfasecuridlib.internal;

import androidx.room.RoomDatabase;

/**
 * {@link TransportCryptoKeyDao} over the SQLite database, in the form Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TransportCryptoKeyDao_Impl implements TransportCryptoKeyDao {
  private final RoomDatabase __db;

  public TransportCryptoKeyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
