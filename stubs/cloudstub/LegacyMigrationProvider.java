/*
 * Stand-in for the older authenticator app's data-migration content provider (authority
 * com.rsa.via.contentprovider.datamigration), which MfaMigration and its MigrationClient read. It
 * holds one user of one tenant, the device, the server it used (the cloud stand-in, from the system
 * property "cloudstub.url"), a transport key, one OTP token and the PIN policy. Register it with
 * Robolectric.buildContentProvider(LegacyMigrationProvider.class).create(AUTHORITY).
 */
package cloudstub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class LegacyMigrationProvider extends ContentProvider {
    public static final String AUTHORITY = "com.rsa.via.contentprovider.datamigration";
    public static final String UID = "user-1";
    public static final String TENANT = "demo";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (uri.getLastPathSegment()) {
            case "device":
                return rows(new String[]{"device_id"}, "legacy-device-1");
            case "tenant":
                return rows(new String[]{"tenant_id", "name"}, TENANT, TENANT);
            case "server":
                return rows(new String[]{"url"}, System.getProperty(CloudServer.URL_PROPERTY));
            case "user":
                return rows(new String[]{"user_id", "email", "tenant_id"}, UID, "user@demo.example", TENANT);
            case "transportkey":
                return rows(new String[]{"key"}, "00112233445566778899aabbccddeeff");
            case "token":
                return rows(new String[]{"serial", "seed", "digits", "interval"},
                        "000123456789", "0f1e2d3c4b5a69788796a5b4c3d2e1f0", "8", "60");
            case "usertoken":
                return rows(new String[]{"user_id", "serial"}, UID, "000123456789");
            case "pin":
                return rows(new String[]{"pin_required"}, "0");
            default:
                return null;
        }
    }

    private static Cursor rows(String[] columns, Object... values) {
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
