/*
 * Wraps a cursor so its rows can be walked as entities, each row turned into an object by the
 * table's read. Closing the list closes the cursor.
 */
package com.prinevia;

import android.database.Cursor;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** The rows of a cursor as entities of one table. */
public class EntityCursorList<T> implements Iterable<T>, Closeable {
    private final Cursor cursor;
    private final EntityTable table;

    public EntityCursorList(Cursor cursor, EntityTable table) {
        this.cursor = cursor;
        this.table = table;
    }

    @Override
    public Iterator<T> iterator() {
        // Rewinds to before the first row, so each new iterator starts over; all iterators share
        // the one cursor position.
        cursor.moveToPosition(-1);
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                // True while the position is before the last row; for an empty cursor this is -1 <
                // -1, so false.
                return cursor.getPosition() < cursor.getCount() - 1;
            }

            @Override
            @SuppressWarnings("unchecked")
            public T next() {
                if (!cursor.moveToNext()) {
                    throw new NoSuchElementException();
                }
                return (T) table.read(cursor);
            }
        };
    }

    @Override
    public void close() {
        cursor.close();
    }
}
