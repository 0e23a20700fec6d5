package com.prinevia.zdetection.db.model;

/** A detected threat as stored by ZDetectionProvider (table "Threat"). */
public class Threat {
    public long _id;
    public String threatUUID;
    public int threatInternalId;
    public long threatTime;
    public int mitigated;
    public byte[] threatForensicJSON;
    public long mitigatedTime;
}
