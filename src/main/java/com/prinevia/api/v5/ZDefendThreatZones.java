package com.prinevia.api.v5;

import a5.DefendImpl;
import a5.ModuleRegistry;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Queries threat zones within a geographic region. */
public class ZDefendThreatZones {
    /**
     * Represents a single grouped threat entry of a threat zone point.
     */
    public static class ZDefendThreatZoneDetail {
        /**
         * All five fields are required. A missing key throws JSONException, which aborts parsing
         * of the whole result.
         */
        private final int count;
        private final int threatId;
        private final String threatName;
        private final String time;
        private final String severity;

        private ZDefendThreatZoneDetail(JSONObject object) throws JSONException {
            count = object.getInt("count");
            threatId = object.getInt("threatId");
            threatName = object.getString("threatName");
            time = object.getString("time");
            severity = object.getString("severity");
        }

        /**
         * @return count
         */
        public int getCount() { return count; }
        /**
         * @return threatId
         */
        public int getId() { return threatId; }
        /**
         * @return threatName
         */
        @NonNull
        public String getName() { return threatName; }
        /**
         * @return severity
         */
        @NonNull
        public String getSeverity() { return severity; }
        /**
         * @return time
         */
        @NonNull
        public String getTime() { return time; }
    }

    /**
     * Represents a single "ZONE" -- with position and metadata.
     */
    public static class ZDefendThreatZonePoint {
        private final String bssid;
        private final String capabilities;
        private final String id;
        private final double lat, lon;
        private final boolean isOpen;
        private final int numberOfUsers;
        private final String ssid;
        private final boolean status;
        private final List<ZDefendThreatZoneDetail> groupDetails;

        /**
         * Optional fields fall back to the org.json defaults: "" for strings, NaN for coordinates,
         * false for booleans and 0 for numberOfUsers.
         */
        private ZDefendThreatZonePoint(JSONObject object) throws JSONException {
            id = object.optString("id");
            lat = object.optDouble("gpsLatitude");
            lon = object.optDouble("gpsLongitude");
            bssid = object.optString("bssid");
            capabilities = object.optString("capabilities");
            isOpen = object.optBoolean("isOpen");
            numberOfUsers = object.optInt("numberOfUsers");
            ssid = object.optString("ssid");
            status = object.optBoolean("status");
            groupDetails = new ArrayList<>();
            // "groupDetails" is required, even as an empty array. Without it the whole result
            // fails to parse.
            JSONArray array = object.getJSONArray("groupDetails");
            for (int i = 0; i < array.length(); ++i)
                groupDetails.add(new ZDefendThreatZoneDetail(array.getJSONObject(i)));
        }

        /**
         * @return bssid
         */
        @NonNull
        public String getBssid() {
            return bssid;
        }
        /**
         * @return capabilities
         */
        @NonNull
        public String getCapabilities() {
            return capabilities;
        }
        /**
         * @return id
         */
        @NonNull
        public String getId() {
            return id;
        }
        /**
         * @return lat
         */
        public double getLatitude() {
            return lat;
        }
        /**
         * @return lon
         */
        public double getLongitude() {
            return lon;
        }
        /**
         * @return numberOfUsers
         */
        public int getNumberOfUsers() {
            return numberOfUsers;
        }
        /**
         * @return ssid
         */
        @NonNull
        public String getSsid() {
            return ssid;
        }
        /**
         * @return status
         */
        public boolean getStatus() {
            return status;
        }
        /**
         * @return the threat details of this point
         */
        @NonNull
        public List<ZDefendThreatZoneDetail> getThreatDetails() {
            // Returns the internal list itself, not a copy.
            return groupDetails;
        }
        /**
         * @return isOpen
         */
        public boolean isOpen() {
            return isOpen;
        }
    }

    /**
     * Represents the result of a Threat Zones query.
     */
    public static class ZDefendThreatZonesResult {
        private final List<ZDefendThreatZonePoint> threatZonePoints;

        /**
         * The root must be an object with a "result" array. Any parse error means no result is
         * produced, not a partial list.
         */
        private ZDefendThreatZonesResult(String json) throws JSONException {
            JSONObject root = new JSONObject(json);
            JSONArray result = root.getJSONArray("result");
            threatZonePoints = new ArrayList<>();
            for (int i = 0; i < result.length(); ++i)
                threatZonePoints.add(new ZDefendThreatZonePoint(result.getJSONObject(i)));
        }

        /**
         * Retrieve zone details
         *
         * @return a list of threat zone points
         */
        @NonNull
        public List<ZDefendThreatZonePoint> getThreatZonePoints() {
            // Returns the internal list itself, not a copy.
            return threatZonePoints;
        }
    }

    /**
     * Callback for getting threat zones. Runs on the main Looper.
     */
    public interface ZDefendThreatZonesCallback {
        /**
         * @param result the threat zones result
         */
        void onThreatZonesResult(@NonNull ZDefendThreatZonesResult result);
    }

    /**
     * Get threat zones in the region spanned by two corner coordinates.
     *
     * <p>The result is delivered on the main looper.
     *
     * @param lat1 latitude of the first corner
     * @param long1 longitude of the first corner
     * @param lat2 latitude of the second corner
     * @param long2 longitude of the second corner
     * @param callback the callback to use
     */
    public static void threatZonesInRegion(
        final double lat1,
        final double long1,
        final double lat2,
        final double long2,
        ZDefendThreatZonesCallback callback) {
        DefendImpl.post(
            () -> {
                // Each put is wrapped separately because org.json rejects NaN and infinite
                // doubles. Such a coordinate is left out while the other keys are still sent.
                JSONObject object = new JSONObject();
                try {
                    object.put("type", "region");
                } catch (JSONException ignored) {}
                try {
                    object.put("lat1", lat1);
                } catch (JSONException ignored) {}
                try {
                    object.put("lon1", long1);
                } catch (JSONException ignored) {}
                try {
                    object.put("lat2", lat2);
                } catch (JSONException ignored) {}
                try {
                    object.put("lon2", long2);
                } catch (JSONException ignored) {}
                // The corners are sent as given, with no ordering or range check. For example,
                // lat1 = 10 and lat2 = 5 go out unchanged.
                String request = object.toString();
                ModuleRegistry.getInstance().request(
                    "com.prinevia.dangerzone.evaluate",
                    request,
                    result -> {
                        // The reply is parsed on the main looper inside the posted task.
                        Runnable application =
                            () -> {
                                try {
                                    // If the reply fails to parse, the error is logged and the
                                    // callback is never invoked.
                                    callback.onThreatZonesResult(new ZDefendThreatZonesResult(result));
                                } catch (JSONException e) {
                                    Log.e("ZDefendThreatZones", "threatZonesInRegion exception", e);
                                }
                            };
                        new Handler(Looper.getMainLooper()).post(application);
                    });
            });
    }
}
