package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

/**
 * This device.
 */
@Dao
public interface DeviceDao {
    @Insert
    long insert(DeviceEntity entity);

    @Query("SELECT * FROM device ORDER BY id LIMIT 1")
    DeviceEntity getDevice();
}
