package com.prinevia.zdetection.db.model;

/** A connection to a Wi-Fi access point as stored by ZDetectionProvider (table "WifiConnection"). */
public class WifiConnection {
    public long _id;
    public String bssid;
    public long connectTime;
}
