package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;

/**
 * Servers of the tenants; their queries come with the cloud client.
 */
@Dao
public interface ServerDao {
}
