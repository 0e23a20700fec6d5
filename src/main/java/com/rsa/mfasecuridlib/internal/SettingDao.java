/*
 * Room access to setting rows: insert returns the new row id, update matches on the entity id.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

/**
 * SDK settings.
 */
@Dao
public interface SettingDao {
    @Insert
    long insert(SettingEntity entity);

    @Update
    void update(SettingEntity entity);

    @Query("SELECT * FROM setting WHERE id = ?")
    SettingEntity findById(int id);
}
