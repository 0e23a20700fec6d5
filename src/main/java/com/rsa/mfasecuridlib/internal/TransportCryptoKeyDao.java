package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;

/**
 * Transport keys of the servers; their queries come with the cloud client.
 */
@Dao
public interface TransportCryptoKeyDao {
}
