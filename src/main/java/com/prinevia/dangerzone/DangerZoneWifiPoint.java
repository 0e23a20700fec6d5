/*
 * Represents one Wi-Fi access point on the danger-zone map, with its coordinates stored as strings
 * and a running tally of threats. Each recordThreat call adds its weight to score and, depending
 * on the configured severity of that threat type, to the elevated or the critical count. Once the
 * point counts as dangerous, it also tracks the newest attack date. The getters expose these
 * values through DangerZonePoint, and the coordinates are parsed on each call.
 */
package com.prinevia.dangerzone;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DangerZoneWifiPoint implements DangerZonePoint {
    public String ssid;
    public String bssid;
    public String capabilities;
    public String id;
    public String latitude;
    public String longitude;
    public boolean open;
    public int score = 0;
    public int elevatedCount = 0;
    public int criticalCount = 0;
    public Date lastAttackDate = null;
    public boolean dangerous = false;
    public boolean inScanList = false;

    public DangerZoneWifiPoint(String ssid, String bssid, String capabilities, String id, String latitude, String longitude, boolean open, boolean inScanList) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.open = open;
        this.inScanList = inScanList;
    }

    /**
     * Every threat adds its weight to score, but only IMPORTANT and CRITICAL severities feed the
     * counts. For example, weight 2 of an IMPORTANT type followed by weight 3 of a CRITICAL type
     * gives score 5, elevatedCount 2 and criticalCount 3, while any other severity raises score
     * alone.
     */
    public void recordThreat(int weight, String dateStr, int threatType) {
        score += weight;

        if (ZDetectionInternal.getThreatResponseManager().getThreatResponse(threatType).severity == ThreatSeverity.IMPORTANT) {
            elevatedCount += weight;
        } else if (ZDetectionInternal.getThreatResponseManager().getThreatResponse(threatType).severity == ThreatSeverity.CRITICAL) {
            criticalCount += weight;
        }

        // The date is only looked at when the point is dangerous, so if every recorded threat had
        // another severity, lastAttackDate stays null unless the dangerous flag was set.
        if (isDangerous()) {
            try {
                Date date;
                // the date is either epoch millis or an ISO-8601 timestamp
                try {
                    date = new Date(Long.parseLong(dateStr));
                } catch (NumberFormatException ex) {
                    date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(dateStr);
                }
                // Only a later date replaces the stored one, so threats that arrive out of order
                // still leave the newest attack date in place.
                if (lastAttackDate == null || date.after(lastAttackDate)) {
                    lastAttackDate = date;
                }
            } catch (Exception e) {
                // If neither format parses, or dateStr is null, the current time is stored
                // instead, and it replaces any earlier date regardless of order.
                lastAttackDate = new Date(System.currentTimeMillis());
            }
        }
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    @Override
    public int getCriticalCount() {
        return criticalCount;
    }

    @Override
    public int getElevatedCount() {
        return elevatedCount;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getLastAttackDate() { return lastAttackDate; }

    @Override
    public double getLat() {
        // The string is parsed on every call, so a null or non-numeric latitude throws here rather
        // than in the constructor.
        return Double.valueOf(latitude);
    }

    @Override
    public double getLng() {
        return Double.valueOf(longitude);
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public boolean isDangerous() {
        // The dangerous field can mark a point as dangerous with no counted threats, and a
        // positive elevated or critical count has the same effect.
        return dangerous || elevatedCount > 0 || criticalCount > 0;
    }

    @Override
    public boolean isInScanList() {
        return inScanList;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    public String toString() {
        return "DangerZoneWifiPoint: [" + ssid + "," + bssid + "," + capabilities + "," + id + ",elevated=" + elevatedCount + ",critical=" + criticalCount + " lastAttack=" + getLastAttackDate() + "]";
    }
}
