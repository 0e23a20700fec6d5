/*
 * Defines the SDK's encrypted Room database, listing 21 entity classes at schema version 3 and
 * exposing 20 DAO accessors whose implementations Room generates. A single shared instance is
 * built lazily by getInstance, backed by the file "mfasecurid_enc". The migrations are registered
 * on that builder, so opening an older file runs them in sequence before any DAO is used. Both
 * migrations reset tables to an empty two-column layout, with an autoincrement integer key and a
 * blob column, rather than converting existing rows.
 */
package com.rsa.mfasecuridlib.internal.database;

import android.content.Context;

import com.rsa.mfasecuridlib.internal.Dao01;
import com.rsa.mfasecuridlib.internal.Dao02;
import com.rsa.mfasecuridlib.internal.Dao03;
import com.rsa.mfasecuridlib.internal.Dao04;
import com.rsa.mfasecuridlib.internal.Dao05;
import com.rsa.mfasecuridlib.internal.Dao06;
import com.rsa.mfasecuridlib.internal.Dao07;
import com.rsa.mfasecuridlib.internal.Dao08;
import com.rsa.mfasecuridlib.internal.Dao09;
import com.rsa.mfasecuridlib.internal.Dao10;
import com.rsa.mfasecuridlib.internal.Dao11;
import com.rsa.mfasecuridlib.internal.Dao12;
import com.rsa.mfasecuridlib.internal.Dao13;
import com.rsa.mfasecuridlib.internal.Dao14;
import com.rsa.mfasecuridlib.internal.Dao15;
import com.rsa.mfasecuridlib.internal.Dao16;
import com.rsa.mfasecuridlib.internal.Dao17;
import com.rsa.mfasecuridlib.internal.Dao18;
import com.rsa.mfasecuridlib.internal.Dao19;
import com.rsa.mfasecuridlib.internal.Dao20;
import com.rsa.mfasecuridlib.internal.AuthenticatorEntityEncrypted;
import com.rsa.mfasecuridlib.internal.AuthMethodEntityEncrypted;
import com.rsa.mfasecuridlib.internal.CryptoKeyEntityEncrypted;
import com.rsa.mfasecuridlib.internal.DeviceEntityEncrypted;
import com.rsa.mfasecuridlib.internal.EnrolledDeviceEntityEncrypted;
import com.rsa.mfasecuridlib.internal.PinCommonEntityEncrypted;
import com.rsa.mfasecuridlib.internal.PinPolicyEntityEncrypted;
import com.rsa.mfasecuridlib.internal.ServerEntityEncrypted;
import com.rsa.mfasecuridlib.internal.SettingEntityEncrypted;
import com.rsa.mfasecuridlib.internal.SyncTimeEntityEncrypted;
import com.rsa.mfasecuridlib.internal.TenantEntityEncrypted;
import com.rsa.mfasecuridlib.internal.TokenEntityEncrypted;
import com.rsa.mfasecuridlib.internal.TransportCryptoKeyEntityEncrypted;
import com.rsa.mfasecuridlib.internal.UserEntityEncrypted;
import com.rsa.mfasecuridlib.internal.OptionEntityEncrypted;
import com.rsa.mfasecuridlib.internal.FidoConfigEntityEncrypted;
import com.rsa.mfasecuridlib.internal.FidoCredentialEntityEncrypted;
import com.rsa.mfasecuridlib.internal.FidoRelyingPartyEntityEncrypted;
import com.rsa.mfasecuridlib.internal.FidoUserEntityEncrypted;
import com.rsa.mfasecuridlib.internal.FidoPinEntityEncrypted;
import com.rsa.mfasecuridlib.internal.LicenseEntityEncrypted;
import com.rsa.mfasecuridlib.internal.MigrationSqlExecutor;

import androidx.annotation.VisibleForTesting;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Encrypted database of the SDK.
 *
 * The migrations 1->2 and 2->3 drop and recreate their tables, so the data stored
 * in those tables is discarded.
 */
@Database(entities = {
        AuthenticatorEntityEncrypted.class, AuthMethodEntityEncrypted.class, CryptoKeyEntityEncrypted.class,
        DeviceEntityEncrypted.class, EnrolledDeviceEntityEncrypted.class, PinCommonEntityEncrypted.class,
        PinPolicyEntityEncrypted.class, ServerEntityEncrypted.class, SettingEntityEncrypted.class,
        SyncTimeEntityEncrypted.class, TenantEntityEncrypted.class, TokenEntityEncrypted.class,
        TransportCryptoKeyEntityEncrypted.class, UserEntityEncrypted.class, OptionEntityEncrypted.class,
        FidoConfigEntityEncrypted.class, FidoCredentialEntityEncrypted.class,
        FidoRelyingPartyEntityEncrypted.class, FidoUserEntityEncrypted.class, FidoPinEntityEncrypted.class,
        LicenseEntityEncrypted.class,
    },
    version = 3)
public abstract class MfaDatabaseEncrypted extends RoomDatabase {

    // Holds the one database object handed out by getInstance. It stays null until the first call,
    // and every later call returns this same object, so all callers share one Room instance.
    public static MfaDatabaseEncrypted instance = null;

    // Room generates the bodies of these abstract getters. Each returns a DAO bound to this
    // database instance.
    public abstract Dao01 getDao01();
    public abstract Dao02 getDao02();
    public abstract Dao03 getDao03();
    public abstract Dao04 getDao04();
    public abstract Dao05 getDao05();
    public abstract Dao06 getDao06();
    public abstract Dao07 getDao07();
    public abstract Dao08 getDao08();
    public abstract Dao09 getDao09();
    public abstract Dao10 getDao10();
    public abstract Dao11 getDao11();
    public abstract Dao12 getDao12();
    public abstract Dao13 getDao13();
    public abstract Dao14 getDao14();
    public abstract Dao15 getDao15();
    public abstract Dao16 getDao16();
    public abstract Dao17 getDao17();
    public abstract Dao18 getDao18();
    public abstract Dao19 getDao19();
    public abstract Dao20 getDao20();

    // Room runs this when an existing file is at version 1. Because the target is 3, migration2To3
    // runs right after it. Each affected table is dropped and recreated empty, so its rows are
    // lost. The IF EXISTS and IF NOT EXISTS clauses keep each statement from failing when a table
    // is absent or already present.
    @VisibleForTesting
    public static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            // The statements are listed with each table's drop before its create, so the create
            // always builds a fresh table rather than keeping the old one.
            MigrationSqlExecutor.execute(supportSQLiteDatabase,
                    "DROP TABLE IF EXISTS cvjkdfuilz",
                    "CREATE TABLE IF NOT EXISTS cvjkdfuilz (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)",
                    "DROP TABLE IF EXISTS zndfiwlamf",
                    "CREATE TABLE IF NOT EXISTS zndfiwlamf (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");

            MigrationSqlExecutor.execute(supportSQLiteDatabase,
                    "DROP TABLE IF EXISTS idnahekcql",
                    "CREATE TABLE IF NOT EXISTS idnahekcql (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)",
                    "DROP TABLE IF EXISTS mdjauwerog",
                    "CREATE TABLE IF NOT EXISTS mdjauwerog (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");

            // A fifth table gets the same drop-and-recreate treatment through direct execSQL
            // calls.
            supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS lsjeuqsnvc");
            supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS lsjeuqsnvc (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        }
    };

    // Runs when the file is at version 2, or right after migration1To2 for a version 1 file. It
    // resets one more table to the same empty layout.
    @VisibleForTesting
    public static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS ghidfjskqw");
            supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS ghidfjskqw (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        }
    };

    // Synchronized on the class so that two threads making the first call cannot each build a
    // database. The context is used only on that first build; later contexts are ignored.
    // Examples: a fresh install creates version 3 directly with no migration, while a version 1
    // file runs 1→2 then 2→3. allowMainThreadQueries lets DAO calls run on the UI thread without
    // Room's main-thread check throwing.
    public synchronized static MfaDatabaseEncrypted getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context, MfaDatabaseEncrypted.class, "mfasecurid_enc")
                    .addMigrations(migration1To2, migration2To3)
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
