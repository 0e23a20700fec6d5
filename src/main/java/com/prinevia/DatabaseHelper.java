/*
 * Creates the detection database at version 1 from the entity registry. init must fill the shared
 * registry before onCreate runs, because onCreate writes one table for each registered entity
 * class.
 */
package com.prinevia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;

/** Opens the detection database ("zdetection.db") with a table per registered entity. */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static synchronized void init() {
        // Only the first call builds the registry; later calls keep the existing one.
        if (EntityRegistryHolder.registry == null) {
            EntityRegistry registry = new EntityRegistry();
            registry.register(Threat.class);
            registry.register(WifiConnection.class);
            EntityRegistryHolder.registry = registry;
        }
    }

    public DatabaseHelper(Context context) {
        super(context, "zdetection.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (EntityTable table : EntityRegistryHolder.registry.tables()) {
            db.execSQL(table.createSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
