package com.prinevia;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.nio.charset.StandardCharsets;

/** Threat rows: the forensic JSON, stored as a blob, reads back as text. */
public class ThreatCursorWrapper extends CursorWrapper {
    private static final String FORENSIC = "threatForensicJSON";

    public ThreatCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /** The blob stored for a threat's forensic JSON (its UTF-8 bytes). */
    public static byte[] encodeForensicJson(String json) {
        return json == null ? null : json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getString(int column) {
        if (FORENSIC.equals(getColumnName(column))) {
            byte[] blob = getBlob(column);
            return blob == null ? null : new String(blob, StandardCharsets.UTF_8);
        }
        return super.getString(column);
    }
}
