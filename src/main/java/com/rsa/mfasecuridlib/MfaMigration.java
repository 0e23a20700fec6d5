package com.rsa.mfasecuridlib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.internal.MessageBuilder;
import com.rsa.mfasecuridlib.internal.Logger;
import com.rsa.mfasecuridlib.internal.MigrationClient;

/**
 * Static entry points for migrating data from the VIA app. Every method reports its outcome as an
 * MfaMigrationStatus code instead of throwing.
 */
public class MfaMigration {

    /**
     * Migration app id
     */
    public static final String APP_ID = "APP_ID_PLACEHOLDER";
    public static final String TAG = MfaMigration.class.getName();

    /**
     * This method will check if migration data is available before start the migration
     *
     * @param context The application context
     */
    public static final boolean isDataAvailable(Context context) {
        Logger.debug(TAG, "isDataAvailable", "start");
        boolean isDataAvailable = false;
        try {
            // The VIA data migration provider is queried for its user rows. Data counts as
            // available only when the result has at least one row.
            Uri contentProviderURI = Uri.parse("content://com.rsa.via" +
                    ".contentprovider.datamigration/user");
            Cursor cursor = context.getContentResolver().query(contentProviderURI, null,
                    null, null, null);
            // A null cursor, an empty result or any exception all give false, so this method never
            // throws.
            if (cursor != null) {
                try {
                    isDataAvailable = cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }
            return isDataAvailable;
        } catch (Exception e) {
            Logger.error(TAG, "isDataAvailable", e);
            return false;
        }
    }

    /**
     * This method will start the migration from the VIA app
     *
     * @param migrationSecret The VIA user secret that used to migrate the data
     * @param context         The application context
     */
    public static final int migrateData(String migrationSecret, Context context) {
        Logger.debug(TAG, "migrateData", "start");
        int migrateStatus = MfaMigrationStatus.SUCCESS;
        try {
            // When migrate returns normally, its status code is passed back to the caller
            // unchanged.
            migrateStatus = new MigrationClient(context).migrate(migrationSecret, context,
                    APP_ID);
        } catch (MfaException e) {
            // Any MfaException collapses to GENERIC_FAILURE. Its specific status appears only in
            // the log.
            Logger.error(TAG, MessageBuilder.forMethod("migrateData").append(e.getStatus()).toString(), e);
            migrateStatus = MfaMigrationStatus.GENERIC_FAILURE;
        }
        return migrateStatus;
    }

    /**
     * This method will remove the VIA user from remote before completing migration from the VIA app
     *
     * @param context The application context
     */
    public static final int wipeRemoteData(Context context) {
        Logger.debug(TAG, "wipeRemoteData", "start");
        int wipeStatus = MfaMigrationStatus.SUCCESS;
        try {
            // Same contract as migrateData: the client's own code on return, GENERIC_FAILURE on
            // any MfaException.
            wipeStatus = new MigrationClient(context).wipe(context);

        } catch (MfaException e) {
            Logger.error(TAG, MessageBuilder.forMethod("wipeRemoteData").append(e.getStatus()).toString(), e);
            wipeStatus = MfaMigrationStatus.GENERIC_FAILURE;
        }
        return wipeStatus;

    }
}
