/*
 * Tests moving a user over from the older app's data. The test creates the older app's content
 * provider and gives the server a SHA-256 hash of a migration secret. MfaMigration must then
 * report data available, refuse a wrong secret, accept the right one only once, and wipe the older
 * data only once. The second test shows that migration is refused when the SDK database already
 * holds an authenticator.
 */
package com.rsa.mfasecuridlib.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rsa.mfasecuridlib.MfaMigration;
import com.rsa.mfasecuridlib.MfaMigrationStatus;
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;
import cloudstub.LegacyMigrationProvider;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest extends CloudTestBase {

    @Test
    public void userMovesOverWithTokenThenOlderRecordIsWiped() throws Exception {
        // Before the provider exists, no older data is found.
        assertFalse(MfaMigration.isDataAvailable(context));
        Robolectric.buildContentProvider(LegacyMigrationProvider.class).create(LegacyMigrationProvider.AUTHORITY);
        // The server keeps only the hash, while migrateData is given the plain secret.
        server.setMigrationSecret(UID, CloudServer.sha256("via-secret"));
        assertTrue(MfaMigration.isDataAvailable(context));
        // A wipe before any migration is refused with its own status.
        assertEquals(MfaMigrationStatus.MIGRATE_DATA_BEFORE_DELETE_REMOTE_DATA_FAILURE, MfaMigration.wipeRemoteData(context));

        // A wrong secret fails generically and stores no authenticator.
        assertEquals(MfaMigrationStatus.GENERIC_FAILURE, MfaMigration.migrateData("wrong", context));
        assertTrue(authenticators().isEmpty());
        assertEquals(MfaMigrationStatus.SUCCESS, MfaMigration.migrateData("via-secret", context));
        MfaAuthenticator a = authenticators().get(0);
        assertEquals(UID, a.getUserAccount().getUserId());
        // The migrated authenticator can produce an OTP at once.
        assertNotNull(a.getAuthMethod(OtpAuthMethod.class).getNextOtp(null));
        // A repeat migration with the right secret is refused as not first time.
        assertEquals(MfaMigrationStatus.NOT_FIRST_TIME_FAILURE, MfaMigration.migrateData("via-secret", context));

        assertEquals(MfaMigrationStatus.SUCCESS, MfaMigration.wipeRemoteData(context));
        // After a successful wipe, a second wipe returns REMOTE_DATA_NOT_DELETED_FAILURE instead
        // of SUCCESS.
        assertEquals(MfaMigrationStatus.REMOTE_DATA_NOT_DELETED_FAILURE, MfaMigration.wipeRemoteData(context));
    }

    @Test
    public void nonEmptyDatabaseIsNotMigratedInto() throws Exception {
        Robolectric.buildContentProvider(LegacyMigrationProvider.class).create(LegacyMigrationProvider.AUTHORITY);
        // Registering first fills the database, so the migration is refused before the secret
        // matters.
        register();
        assertEquals(MfaMigrationStatus.DB_IS_NOT_EMPTY_FAILURE, MfaMigration.migrateData("via-secret", context));
    }
}
