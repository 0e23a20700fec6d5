package com.rsa.mfasecuridlib;

/**
 * Integer result codes returned by MfaMigration. SUCCESS is 0 and every other value is a failure.
 * Callers compare against these numbers, so existing values must keep their numbers.
 * GENERIC_FAILURE is also returned for any MfaException, whatever that exception's own status.
 */
public class MfaMigrationStatus {

    public static final int SUCCESS = 0; // Success
    public static final int GENERIC_FAILURE = 1; // Something went wrong during migration.
    public static final int NOT_FIRST_TIME_FAILURE = 2; // Cannot run migration twice
    public static final int DB_IS_NOT_EMPTY_FAILURE = 3; // Cannot run migration into a database that is not empty
    public static final int DEVICE_TABLE_NOT_FOUND_FAILURE = 4; // Device table not found in the database
    public static final int DEVICE_TABLE_IS_EMTPY_FAILURE = 5; // Device table is empty
    public static final int DEVICE_TABLE_BAD_DATA_FAILURE = 6; // Device table contains bad data
    public static final int TENANT_TABLE_NOT_FOUND_FAILURE = 7; // Tenant table not found in the database
    public static final int TENANT_TABLE_IS_EMTPY_FAILURE = 8; // Tenant table is empty
    public static final int SERVER_TABLE_NOT_FOUND_FAILURE = 9; // Server table not found in the database
    public static final int SERVER_TABLE_IS_EMTPY_FAILURE = 10; // Server table is empty
    public static final int SERVER_TABLE_BAD_DATA_FAILURE = 11; // Server table contains bad data
    public static final int USER_TABLE_NOT_FOUND_FAILURE = 12; // User table not found in the database
    public static final int USER_TABLE_IS_EMTPY_FAILURE = 13; // User table is empty
    public static final int USER_TABLE_BAD_DATA_FAILURE = 14; // User table contains bad data
    public static final int TRANSPORT_KEY_TABLE_NOT_FOUND_FAILURE = 15; // Transport key table not found in the database
    public static final int TRANSPORT_KEY_TABLE_IS_EMTPY_FAILURE = 16; // Transport key table is empty
    public static final int TRANSPORT_KEY_TABLE_BAD_DATA_FAILURE = 17; // Transport key table contains bad data
    public static final int TOKEN_TABLE_NOT_FOUND_FAILURE = 18; // Token table not found in the database
    public static final int TOKEN_TABLE_IS_EMTPY_FAILURE = 19; // Token table is empty
    public static final int TOKEN_TABLE_BAD_DATA_FAILURE = 20; // Token table contains bad data
    public static final int USER_TOKEN_TABLE_NOT_FOUND_FAILURE = 21; // User token table not found in the database
    public static final int USER_TOKEN_TABLE_IS_EMTPY_FAILURE = 22; // User token table is empty
    public static final int USER_TOKEN_TABLE_BAD_DATA_FAILURE = 23; // User token table contains bad data
    public static final int PIN_TABLE_NOT_FOUND_FAILURE = 24; // Pin table not found in the database
    public static final int PIN_TABLE_IS_EMTPY_FAILURE = 25; // Pin table is empty
    public static final int PIN_TABLE_BAD_DATA_FAILURE = 26; // Pin table contains bad data
    public static final int REMOTE_DATA_NOT_DELETED_FAILURE = 27;
    public static final int MIGRATE_DATA_BEFORE_DELETE_REMOTE_DATA_FAILURE = 28;
}
