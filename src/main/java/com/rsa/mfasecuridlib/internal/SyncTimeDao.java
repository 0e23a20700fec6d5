package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;

/**
 * Server clock offsets; their queries come with the cloud client.
 */
@Dao
public interface SyncTimeDao {
}
