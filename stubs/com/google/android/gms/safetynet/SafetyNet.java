/*
 * Stand-in for Play services' SafetyNet entry point (its attestation service is switched off and
 * can't be had here); see SafetyNetClient.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
