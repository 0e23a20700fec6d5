/*
 * Runs each SQL statement on the database in argument order; an empty list runs nothing, and a
 * statement that throws stops the ones after it from running.
 */
package com.rsa.mfasecuridlib.internal;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Runs SQL statements in the given order.
 */
public final class MigrationSqlExecutor {
    private MigrationSqlExecutor() {
    }

    public static void execute(SupportSQLiteDatabase db, String... statements) {
        for (String statement : statements) {
            db.execSQL(statement);
        }
    }
}
