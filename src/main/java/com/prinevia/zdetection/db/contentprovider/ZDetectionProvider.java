/*
 * Exposes stored threat records and wifi connection records through Android content URIs under an
 * authority derived from the app's package name. onCreate registers the URI patterns and creates
 * the database helper; query, insert, update, delete and getType each match the incoming URI to a
 * code and branch on it. Threat queries return cursors wrapped in ThreatCursorWrapper, and the
 * collection queries leave out types in the current ThreatResponseManager block list. Successful
 * writes notify the base URI from resolveBaseUri, the same URI that query registers on its
 * cursors, so open cursors learn of changes.
 */
package com.prinevia.zdetection.db.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;

import a5.DefendImpl;

import com.prinevia.DatabaseHelper;
import com.prinevia.EntityCursorList;
import com.prinevia.EntityDao;
import com.prinevia.EntityRegistryHolder;
import com.prinevia.EntityTable;
import com.prinevia.ThreatCursorWrapper;
import com.prinevia.ThreatResponseManager;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zcloud;

import java.util.Collection;
import java.util.HashSet;

@SuppressWarnings({"unused"})
public class ZDetectionProvider extends ContentProvider {

    // Match codes that uriMatcher returns for the patterns registered in onCreate; they only need
    // to differ from each other and from UriMatcher.NO_MATCH, so the gaps in the numbering carry
    // no meaning.
    private static final int THREATS = 7;
    private static final int THREAT_ID = 8;
    private static final int THREAT_UUID = 9;
    private static final int THREAT_TYPE = 16;
    private static final int THREATS_NETWORK = 11;
    private static final int THREATS_APPS = 13;
    private static final int THREATS_DEVICE = 12;
    private static final int WIFI = 14;
    private static final int WIFI_BSSID = 15;

    static {
        // Runs once when the class loads, so it always happens before onCreate constructs a
        // DatabaseHelper.
        DatabaseHelper.init();
    }

    // Both are assigned only in onCreate; every other instance method dereferences them and relies
    // on the platform calling onCreate before dispatching any request.
    public UriMatcher uriMatcher;
    public DatabaseHelper dbHelper;

    //============================================================================================

    public static String getAuthority(Context context) {
        String authority;
        try {
            // Appends a fixed suffix to the package name, so package com.example.app gives
            // com.example.app.zdetection.provider; if getPackageName throws, for instance on a
            // null context, the fixed fallback authority is used instead.
            authority = context.getPackageName() + ".zdetection.provider";
        } catch (Exception e) {
            authority = "com.prinevia.zdetection.zdetection.provider";
        }

        return authority;
    }

    // The URI builders below all go through getAuthority, so the URIs they produce carry the same
    // authority that onCreate registers with the matcher when both see the same package name.
    public static Uri getContentUri(Context context) {
        // Package name append
        return Uri.parse("content://" + getAuthority(context));
    }

    public static Uri getContentUriThreats(Context context) {
        // Package name append
        return Uri.parse("content://" + getAuthority(context) + "/threats");
    }

    public static Uri getContentUriThreatsByType(Context context) {
        // Package name append
        return Uri.parse("content://" + getAuthority(context) + "/threats/type");
    }

    public static Uri getContentUriThreatsNetwork(Context context) {
        // Package name append
        return Uri.parse("content://" + getAuthority(context) + "/threats/network");
    }

    public static Uri getContentUriThreatsApps(Context context) {
        // Package name append
        return Uri.parse("content://" + getAuthority(context) + "/threats/apps");
    }

    public static Uri getContentUriThreatsDevice(Context context) {
        // Package name append
        return Uri.parse("content://" + getAuthority(context) + "/threats/device");
    }

    public static Uri getContentUriWifi(Context context) {
        // Package name append
        return Uri.parse("content://" + getAuthority(context) + "/wifi");
    }

    //============================================================================================

    /**
     * Resolve base uri for a "sub-" uri.
     */
    public final Uri resolveBaseUri(Uri uri) {
        // Collapses a URI to the collection URI that observers watch: threat lookups map to
        // /threats, wifi URIs to /wifi, and the category URIs (network, apps, device) and
        // unmatched URIs fall to the root URI. A cursor's notification URI also covers its
        // descendants, so a cursor registered on the root still hears changes notified on
        // /threats.
        switch (uriMatcher.match(uri)) {
            case THREATS:
            case THREAT_ID:
            case THREAT_UUID:
            case THREAT_TYPE:
                return getContentUriThreats(getContext());

            case WIFI:
            case WIFI_BSSID:
                return getContentUriWifi(getContext());

            default:
                return getContentUri(getContext());
        }
    }

    public final Uri insertRow(Uri uri, ContentValues initialValues) {
        int match = uriMatcher.match(uri);
        String path;
        switch (match) {
            case THREATS:
            case THREAT_ID:
            case THREAT_UUID:
            case THREAT_TYPE: {
                // Encode the forensic data before it is stored
                String forensicJson = initialValues.getAsString("threatForensicJSON");

                byte[] forensicBlob = ThreatCursorWrapper.encodeForensicJson(forensicJson);
                // The string in initialValues is replaced by the encoded bytes, so the caller's
                // ContentValues object is changed in place.
                initialValues.put("threatForensicJSON", forensicBlob);

                long id = new EntityDao(EntityRegistryHolder.registry, dbHelper.getWritableDatabase())
                        .insert(Threat.class, initialValues);

                //threats/id/*
                path = getContentUriThreats(getContext()) + "/id/" + id;
                break;
            }
            case WIFI: {
                new EntityDao(EntityRegistryHolder.registry, dbHelper.getWritableDatabase())
                        .insert(WifiConnection.class, initialValues);

                //wifi/bssid/*
                path = getContentUriWifi(getContext()) + "/bssid/" + initialValues.getAsString("bssid");
                break;
            }
            default: {
                throw new RuntimeException("Uri " + uri + " does not allow inserts");
            }
        }

        return Uri.parse(path);
    }

    public final void notifyUriChange(Uri uri) {
        // A null observer means no registered observer is skipped when the change is delivered.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    //============================================================================================

    @Override
    public boolean onCreate() {
        Zcloud.no_op_load();
        DefendImpl.initialize(getContext());

        //设置可识别的uri
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each * matches exactly one path segment, which the single-row branches later read back
        // as path segment index 2.
        uriMatcher.addURI(getAuthority(getContext()), "threats", THREATS);
        uriMatcher.addURI(getAuthority(getContext()), "threats/id/*", THREAT_ID);
        uriMatcher.addURI(getAuthority(getContext()), "threats/uuid/*", THREAT_UUID);
        uriMatcher.addURI(getAuthority(getContext()), "threats/type/*", THREAT_TYPE);
        uriMatcher.addURI(getAuthority(getContext()), "threats/network", THREATS_NETWORK);
        uriMatcher.addURI(getAuthority(getContext()), "threats/apps", THREATS_APPS);
        uriMatcher.addURI(getAuthority(getContext()), "threats/device", THREATS_DEVICE);
        uriMatcher.addURI(getAuthority(getContext()), "wifi", WIFI);
        uriMatcher.addURI(getAuthority(getContext()), "wifi/bssid/*", WIFI_BSSID);

        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = internal_query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            // The cursor is registered on the base URI rather than the exact request URI, so the
            // notifications that insert, update and delete send through resolveBaseUri reach it.
            cursor.setNotificationUri(getContext().getContentResolver(), resolveBaseUri(uri));
        }

        return cursor;
    }

    public Cursor internal_query(Uri uri, String[] projection, String selection, String[] selectionArgs,      String sortOrder) {
        ThreatResponseManager currentManager = ZDetectionInternal.getThreatResponseManager();
        // Without a ThreatResponseManager the block list cannot be read, so every URI, even an
        // unknown one, gets an empty cursor here instead of a lookup or an exception.
        if (currentManager == null) {
            return new MergeCursor(new Cursor[0]);
        }

        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        switch (match) {
            case THREATS: {
                // User wants a collection of Threats, without the blocked threat types
                EntityDao dao = new EntityDao(EntityRegistryHolder.registry, dbHelper.getReadableDatabase());

                ThreatResponseManager manager = ZDetectionInternal.getThreatResponseManager();

                // Blocked threat types are excluded by inlining their ids into the SQL, so
                // selectionArgs only ever bind placeholders in the caller's selection. With block
                // list {3, 5} and selection "mitigated = 0" the clause is "threatInternalId NOT IN
                // (3,5) AND (mitigated = 0)".
                Collection<?> blockList = manager.blockList;
                boolean blockListNotEmpty = blockList.size() > 0;
                StringBuilder builder = new StringBuilder();
                if (blockListNotEmpty) {
                    String idList = TextUtils.join(",", blockList);
                    builder.append("threatInternalId NOT IN (" + idList + ")");
                }
                if (!TextUtils.isEmpty(selection)) {
                    if (blockListNotEmpty) builder.append(" AND ");
                    builder.append("(" + selection + ")");
                }

                String sel = builder.toString();
                String[] selArgs = selectionArgs;
                // With an empty block list and no caller selection the builder stays empty; sel
                // and the args are then both nulled so the query runs with no WHERE clause at all.
                if (TextUtils.isEmpty(sel)) {
                    sel = null;
                    selArgs = null;
                }

                EntityTable table = dao.registry.getTable(Threat.class);
                // Rows are ordered by mitigated ascending and, within each mitigated value, by
                // threatTime with the newest first.
                cursor = dao.database.query(false, dao.quoteTableName(table.getName()), null, sel, selArgs,
                        null, null, "mitigated, threatTime DESC", null);

                cursor = new ThreatCursorWrapper(cursor);
                break;
            }

            case THREATS_APPS:
            case THREATS_NETWORK:
            case THREATS_DEVICE: {
                EntityDao dao = new EntityDao(EntityRegistryHolder.registry, dbHelper.getReadableDatabase());

                ThreatResponseManager manager = ZDetectionInternal.getThreatResponseManager();
                Collection<?> blockList = manager.blockList;

                // The id list comes from the ThreatType values, not from stored rows: a type is
                // kept only when its value is absent from the block list and its category matches
                // the requested URI. With THREATS_NETWORK, a NETWORK type whose value is blocked
                // is dropped, and so is every APPLICATION or DEVICE type.
                HashSet<Object> threatIds = new HashSet<>();
                for (ThreatType tt : ThreatType.values()) {
                    boolean allowed = true;
                    if (blockList.contains(tt.getValue())) {
                        allowed = false;
                    }

                    switch (match) {
                        case THREATS_APPS:
                            if (tt.getThreatCategory() != ThreatCategory.APPLICATION) {
                                allowed = false;
                            }
                            break;

                        case THREATS_NETWORK:
                            if (tt.getThreatCategory() != ThreatCategory.NETWORK) {
                                allowed = false;
                            }
                            break;

                        case THREATS_DEVICE:
                            if (tt.getThreatCategory() != ThreatCategory.DEVICE) {
                                allowed = false;
                            }
                            break;
                    }

                    if (allowed) {
                        threatIds.add(tt.getValue());
                    }
                }

                StringBuilder builder = new StringBuilder();
                String idList = TextUtils.join(",", threatIds);
                // Unlike the THREATS branch this IN clause is always present, so a caller's
                // selection is always joined with AND; selectionArgs still bind only the caller's
                // placeholders because the ids are written into the SQL.
                builder.append("threatInternalId  IN (" + idList + ")");

                if (!TextUtils.isEmpty(selection)) {
                    builder.append(" AND ");
                    builder.append("(" + selection + ")");
                }
                String sel = builder.toString();

                EntityTable table = dao.registry.getTable(Threat.class);
                cursor = dao.database.query(false, dao.quoteTableName(table.getName()), null, sel, selectionArgs,
                        null, null, "mitigated, threatTime DESC", null);
                cursor = new ThreatCursorWrapper(cursor);
                break;
            }

            case THREAT_ID: {
                // User wants a single Threat by primary key

                EntityDao dao = new EntityDao(EntityRegistryHolder.registry, dbHelper.getReadableDatabase());
                // For threats/id/42 the segments are threats, id and 42, so index 2 is the key
                // bound to the placeholder; the UUID, type and BSSID branches read their key the
                // same way.
                String[] args = new String[]{uri.getPathSegments().get(2)};
                EntityTable table = dao.registry.getTable(Threat.class);
                cursor = dao.database.query(false, dao.quoteTableName(table.getName()), null,
                        "_id = ?", args, null, null, null, null);

                cursor = new ThreatCursorWrapper(cursor);

                //query threat unique ID.
                break;
            }

            case THREAT_UUID: {
                // User wants a single Threat by uuid

                EntityDao dao = new EntityDao(EntityRegistryHolder.registry, dbHelper.getReadableDatabase());
                String[] args = new String[]{uri.getPathSegments().get(2)};
                EntityTable table = dao.registry.getTable(Threat.class);
                cursor = dao.database.query(false, dao.quoteTableName(table.getName()), null,
                        //finding UUID
                        "threatUUID = ?", args, null, null, null, null);
                cursor = new ThreatCursorWrapper(cursor);
                break;
            }

            case THREAT_TYPE: {
                // User wants the Threats of one ThreatType

                EntityDao dao = new EntityDao(EntityRegistryHolder.registry, dbHelper.getReadableDatabase());
                String[] args = new String[]{uri.getPathSegments().get(2)};
                EntityTable table = dao.registry.getTable(Threat.class);
                cursor = dao.database.query(false, dao.quoteTableName(table.getName()), null,
                        "threatInternalId = ?", args, null, null, null, null);
                cursor = new ThreatCursorWrapper(cursor);
                break;
            }

            case WIFI_BSSID: {
                // Wifi rows are returned unwrapped with the newest connection first; the plain
                // WIFI collection URI has no query branch and reaches the Unknown URI exception
                // below.
                EntityDao dao = new EntityDao(EntityRegistryHolder.registry, dbHelper.getReadableDatabase());
                String[] args = new String[]{uri.getPathSegments().get(2)};
                EntityTable table = dao.registry.getTable(WifiConnection.class);
                cursor = dao.database.query(false, dao.quoteTableName(table.getName()), null,
                        "bssid = ?", args, null, null, "connectTime DESC", null);
                break;
            }

            default:
                throw new RuntimeException("Unknown URI");
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result;
        switch (uriMatcher.match(uri)) {
            // The UUID path segment alone picks the rows here; the result is the number of rows
            // changed, 0 when no threat has that UUID.
            case THREAT_UUID: {
                // User wants to update a threat - most likely to update the mitigated/mitigatedTime fields
                result = dbHelper.getWritableDatabase().update(
                        "Threat", values, "threatUUID = ?",
                        new String[]{uri.getPathSegments().get(2)});

                break;
            }

            // Wifi updates apply to the rows the caller's selection matches, or to every row when
            // the selection is null.
            case WIFI: {
                EntityDao dao = new EntityDao(EntityRegistryHolder.registry, dbHelper.getWritableDatabase());
                EntityTable table = dao.registry.getTable(WifiConnection.class);
                result = dao.database.update(dao.quoteTableName(table.getName()), values, selection, selectionArgs);
                break;
            }

            default: {
                throw new RuntimeException("Uri " + uri + " does not allow updates");
            }
        }

        // The base URI is notified even when no row changed.
        notifyUriChange(resolveBaseUri(uri));

        return result;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        //if uri is for threat
        int match = uriMatcher.match(uri);
        // Only the bare threats collection URI is accepted, and the whole Threat table is cleared
        // one row at a time through EntityDao while the cursor over that table is being iterated.
        if (match != THREATS) {
            throw new RuntimeException("Uri " + uri + " does not allow deletes. Match=" + match);
        }
        if (uri.getPathSegments().size() != 1) {
            throw new RuntimeException("Uri " + uri + " does not allow individual deletes.");
        }

        //Delete all of them
        int delCount = 0;
        EntityCursorList<Threat> threats = null;
        try {
            final EntityDao dao = new EntityDao(EntityRegistryHolder.registry, dbHelper.getWritableDatabase());
            EntityTable table = dao.registry.getTable(Threat.class);
            Cursor cursor = dao.database.query(false, dao.quoteTableName(table.getName()), null,
                    null, null, null, null, null, null);
            threats = new EntityCursorList<>(cursor, table);
            for (Threat t : threats) {
                ++delCount;
                new EntityDao(EntityRegistryHolder.registry, dbHelper.getWritableDatabase()).delete(t);
            }
        } catch (RuntimeException | Error e) {
            // The cursor list is closed before the error propagates so the query cursor is not
            // left open; the success path closes it after the loop and before notifying.
            if (threats != null) {
                threats.close();
            }
            throw e;
        }
        threats.close();
        notifyUriChange(resolveBaseUri(uri));

        return delCount;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
            // THREAT_TYPE is a directory type because many threats can share one type; the
            // category URIs and unmatched URIs return null.
            case THREATS:
            case THREAT_TYPE: {
                // User wants a collection
                type = "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.threat";
                break;
            }

            case THREAT_ID:
            case THREAT_UUID: {
                // User wants a single
                type = "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.threat";
                break;
            }

            case WIFI: {
                type = "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifi";
                break;
            }

            case WIFI_BSSID: {
                type = "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifi";
                break;
            }

            default:
                type = null;
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri rowUri = null;
        // A SQLiteConstraintException from the insert makes this method return null without
        // notifying observers; any other exception, including the RuntimeException for URIs that
        // do not allow inserts, propagates to the caller.
        try {
            rowUri = insertRow(uri, initialValues);
            notifyUriChange(resolveBaseUri(uri));
        } catch (SQLiteConstraintException e) {
        }

        return rowUri;
    }
}
