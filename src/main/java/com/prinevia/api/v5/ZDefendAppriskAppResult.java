package com.prinevia.api.v5;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class ZDefendAppriskAppResult {
    private final String title;
    private final String iconURL;
    private final String marketURL;
    private final String universalURL;
    private final String packageName;
    private final boolean hasReport;
    private final double risk;

    /**
     * Reads the app result from the rule's JSON
     *
     * @param e a single entry of the AppRisk result list
     * @throws JSONException if a required field is missing
     */
    public ZDefendAppriskAppResult(JSONObject e) throws JSONException {
        // has_report, title and namespace are required and throw JSONException when missing; the
        // opt fields default to an empty string and risk to NaN.
        hasReport = e.getBoolean("has_report");
        title = e.getString("title");
        iconURL = e.optString("icon_url");
        marketURL = e.optString("market_url");
        universalURL = e.optString("universal_url");
        // The package name comes from the "namespace" field.
        packageName = e.getString("namespace");
        risk = e.optDouble("risk");
    }

    /**
     * Get the icon URL for the app
     */
    @NonNull
    public String getIconURL() {
        return iconURL;
    }

    /**
     *
     * Get the market URL (AppStore, Play Store) for the app
     */
    @NonNull
    public String getMarketURL() {
        return marketURL;
    }

    /**
     * Get the package name of the app
     */
    @NonNull
    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the risk score of the app
     */
    public double getRisk() {
        return risk;
    }

    /**
     * Get the app title
     */
    @NonNull
    public String getTitle() {
        return title;
    }

    /**
     * Get the Universal URL of the app
     */
    @NonNull
    public String getUniversalURL() {
        return universalURL;
    }

    /**
     * Returns true if we have a report for the app
     */
    public boolean hasReport() {
        return hasReport;
    }

}
