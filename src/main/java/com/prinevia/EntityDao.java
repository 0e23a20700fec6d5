package com.prinevia;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** Reads and writes entities of the registry in one database. */
public class EntityDao {
    public final EntityRegistry registry;
    public final SQLiteDatabase database;

    public EntityDao(EntityRegistry registry, SQLiteDatabase database) {
        this.registry = registry;
        this.database = database;
    }

    /** Inserts a row of the entity's table; a constraint violation throws SQLiteConstraintException. */
    public long insert(Class<?> type, ContentValues values) {
        return database.insertOrThrow(quoteTableName(registry.getTable(type).getName()), null, values);
    }

    public void delete(Object entity) {
        EntityTable table = registry.getTable(entity.getClass());
        database.delete(quoteTableName(table.getName()), "_id = ?", new String[]{String.valueOf(table.id(entity))});
    }

    public String quoteTableName(String name) {
        return "\"" + name + "\"";
    }
}
