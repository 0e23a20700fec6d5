package com.rsa.mfasecuridlib.internal;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Adds a table's last column and gives the (empty) foreign-key set of the table.
 */
public final class TableInfoColumns {
    private TableInfoColumns() {
    }

    @SuppressWarnings("rawtypes")
    public static <V> HashSet putLastColumn(HashMap<String, V> columns, String name, V column, int foreignKeyCount) {
        columns.put(name, column);
        return new HashSet(foreignKeyCount);
    }
}
