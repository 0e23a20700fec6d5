/*
 * Maps an entity class to a SQLite table by reflection over its public fields. createSql builds
 * the CREATE TABLE statement, read turns the cursor's current row into a new instance, and id
 * reads the "_id" field that EntityDao.delete matches rows on. Column types follow the Java field
 * types: String is TEXT, byte[] is BLOB, and any other type is INTEGER.
 */
package com.prinevia;

import android.database.Cursor;

import java.lang.reflect.Field;

/** Table of an entity class: named after the class, one column per public field, "_id" the key. */
public class EntityTable {
    private final Class<?> type;
    private final Field[] fields;

    EntityTable(Class<?> type) {
        this.type = type;
        // getFields includes inherited public fields, in no guaranteed order, so column order in
        // createSql is not fixed.
        this.fields = type.getFields();
    }

    public String getName() {
        return type.getSimpleName();
    }

    String createSql() {
        // "_id" is always declared here as the autoincrement key, which is why the loop skips a
        // field of that name rather than declaring it twice.
        StringBuilder sql = new StringBuilder("CREATE TABLE \"" + getName() + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            if (!field.getName().equals("_id")) {
                Class<?> t = field.getType();
                // For Threat this gives threatUUID TEXT, threatForensicJSON BLOB, and INTEGER for
                // threatInternalId, threatTime, mitigated and mitigatedTime.
                sql.append(", ").append(field.getName()).append(t == String.class ? " TEXT" : t == byte[].class ? " BLOB" : " INTEGER");
            }
        }
        return sql.append(')').toString();
    }

    /** The entity of the cursor's current row. */
    Object read(Cursor cursor) {
        try {
            // The entity needs a public no-argument constructor; without one the reflective
            // failure surfaces as the IllegalStateException below.
            Object entity = type.getConstructor().newInstance();
            for (Field field : fields) {
                int column = cursor.getColumnIndex(field.getName());
                // A column absent from the query or holding SQL NULL leaves the field at its Java
                // default, such as 0 or null.
                if (column < 0 || cursor.isNull(column)) {
                    continue;
                }
                Class<?> t = field.getType();
                // long fields are read with getLong; every other type that is neither String nor
                // byte[] is read with getInt.
                field.set(entity, t == String.class ? cursor.getString(column) : t == byte[].class ? cursor.getBlob(column)
                        : t == long.class ? (Object) cursor.getLong(column) : (Object) cursor.getInt(column));
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("entity " + type.getName() + " cannot be built", e);
        }
    }

    long id(Object entity) {
        try {
            // Throws IllegalStateException when the class has no public "_id" field.
            return type.getField("_id").getLong(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("entity " + type.getName() + " has no _id", e);
        }
    }
}
