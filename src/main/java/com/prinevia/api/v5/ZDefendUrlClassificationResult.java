package com.prinevia.api.v5;

import a5.DefendImpl;
import a5.JsonWrapper;
import a5.ThreatImpl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * ZDefend url classification result.  Contains the ZDefendThreat object
 * and other information related to the classification of the url.
 */
public class ZDefendUrlClassificationResult {

    private final String url;
    private final ZDefendThreat threat;
    private final ZContentInspectionMode contentInspectionMode;

    /**
     * Constructs a classification result
     */
    public ZDefendUrlClassificationResult(String url, ZDefendThreat threat) {
        this.url = url;
        this.threat = threat;
        // The mode is captured when the result is built, not when the getter is called.
        contentInspectionMode = DefendImpl.getContentInspectionMode();
    }

    /**
     * Indicates the status of HTTPS content inspection.
     */
    public ZContentInspectionMode getContentInspectionMode() {
        return contentInspectionMode;
    }

    /**
     * The ZDefendThreat related to the url.  Will be null if no threat was detected.
     */
    @Nullable
    public ZDefendThreat getThreat() {
        return threat;
    }

    /**
     * The url that was classified.
     */
    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * Returns true if the url is safe, false otherwise.
     */
    public boolean isSafe() {
        // A classification that failed also carries a null threat, so it reports safe as well.
        // Check the callback's error first.
        return (threat == null);
    }

    @Override
    @NonNull
    public String toString() {

        if (isSafe()) {
            return url + " - SAFE";
        }
        else {
            return url + "\n" + threat;
        }
    }

    @NonNull
    public String getContentCategory() {
        if (threat != null) {
            // The cast requires every threat passed in to be a ThreatImpl; any other ZDefendThreat
            // throws ClassCastException.
            final JSONObject jCategory = ((ThreatImpl) threat).categoryInfo;
            // Empty when there is no threat or no localized category name.
            return (String) JsonWrapper.get(jCategory, "localized_category_name", "");
        }
        else {
            return "";
        }
    }


    public boolean isPhishing() {
        if (threat != null) {
            final JSONObject jThreat   = ((ThreatImpl) threat).threatInfo;
            final String    threatKey  = (String) JsonWrapper.get(jThreat, "internalName", "");

            // Phishing is decided only by the internal name prefix: a name starting with "zphish_"
            // is phishing, anything else is not.
            return threatKey.startsWith("zphish_");
        }
        else {
            return false;
        }

    }
}
