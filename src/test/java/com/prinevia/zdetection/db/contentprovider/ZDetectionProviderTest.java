/*
 * Checks the detection content provider through the app's ContentResolver. Threats inserted
 * through the threats URI appear under the apps, network and device category URIs and under a
 * uuid/ path. A block list on the threat response manager hides blocked types from the category
 * views only. Wi-Fi rows are addressed by BSSID and typed as a collection or a single item.
 */
package com.prinevia.zdetection.db.contentprovider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.prinevia.Sdk;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZDetectionProviderTest {
    /**
     * JUnit builds a new instance for every test method, so each test starts the SDK and takes its
     * resolver afresh.
     */
    private final Application app = Sdk.start();
    private final ContentResolver resolver = app.getContentResolver();

    private int count(Uri uri) {
        return count(uri, null);
    }

    private int count(Uri uri, String selection) {
        // try-with-resources closes the cursor once the count is read; a null cursor would throw
        // NullPointerException at getCount.
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private void insertThreat(ThreatType type) {
        ContentValues values = new ContentValues();
        // The UUID column holds the enum name, which the uuid/ path matches, and threatInternalId
        // holds the type's value, which the block list is keyed by.
        values.put("threatUUID", type.name());
        values.put("threatInternalId", type.getValue());
        values.put("threatTime", 1L);
        values.put("mitigated", 0);
        resolver.insert(ZDetectionProvider.getContentUriThreats(app), values);
    }

    @Test
    public void threatsByCategoryLeaveOutBlockedTypesAndAreDeletedTogether() {
        // One threat in the apps category and one in the network category, so each of those URIs
        // counts 1 and the device URI counts 0.
        insertThreat(ThreatType.APK_SUSPECTED);
        insertThreat(ThreatType.NETWORK_MITM);
        assertEquals(1, count(ZDetectionProvider.getContentUriThreatsApps(app)));
        assertEquals(1, count(ZDetectionProvider.getContentUriThreatsNetwork(app)));
        assertEquals(0, count(ZDetectionProvider.getContentUriThreatsDevice(app)));
        assertEquals(1, count(Uri.withAppendedPath(ZDetectionProvider.getContentUriThreats(app), "uuid/NETWORK_MITM")));
        // The block list is shared state of the threat response manager, so it is cleared in
        // finally to keep it out of later tests.
        ZDetectionInternal.getThreatResponseManager().blockList.add(ThreatType.NETWORK_MITM.getValue());
        try {
            // A blocked type drops out of its category view even under a selection matching both
            // mitigated values, while the plain threats URI still lists it.
            assertEquals(0, count(ZDetectionProvider.getContentUriThreatsNetwork(app)));
            assertEquals(1, count(ZDetectionProvider.getContentUriThreats(app)));
            assertEquals(0, count(ZDetectionProvider.getContentUriThreatsNetwork(app), "mitigated = 1 OR mitigated = 0"));
            assertEquals(1, count(ZDetectionProvider.getContentUriThreats(app), "mitigated = 1 OR mitigated = 0"));
        } finally {
            ZDetectionInternal.getThreatResponseManager().blockList.clear();
        }
        // With no selection, the delete on the threats URI removes both rows and returns 2.
        assertEquals(2, resolver.delete(ZDetectionProvider.getContentUriThreats(app), null, null));
        assertEquals(0, count(ZDetectionProvider.getContentUriThreats(app)));
    }

    @Test
    public void wifiConnectionsAreFoundByBssidAndTypedAsCollectionOrItem() {
        ContentValues values = new ContentValues();
        values.put("bssid", "02:1a:11:f0:00:01");
        values.put("connectTime", 5L);
        // insert returns the wifi URI extended by /bssid/ and the BSSID, and querying that URI
        // finds the one row.
        Uri row = resolver.insert(ZDetectionProvider.getContentUriWifi(app), values);
        assertEquals(ZDetectionProvider.getContentUriWifi(app) + "/bssid/02:1a:11:f0:00:01", row.toString());
        assertEquals(1, count(row));
        // getType gives a dir MIME type for the collection URI and an item type for a single row.
        assertEquals("vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifi", resolver.getType(ZDetectionProvider.getContentUriWifi(app)));
        assertEquals("vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifi", resolver.getType(row));
    }
}
