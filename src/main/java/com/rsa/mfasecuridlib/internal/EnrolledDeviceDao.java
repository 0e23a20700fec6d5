package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Query;

/**
 * This device as enrolled for a user (app id, push token).
 */
@Dao
public interface EnrolledDeviceDao {
    @Query("SELECT * FROM enrolled_device WHERE user_id = ?")
    EnrolledDeviceEntity findByUserId(long userId);

    @Query("DELETE FROM enrolled_device WHERE user_id = ?")
    void deleteByUserId(long userId);
}
