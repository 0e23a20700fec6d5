/*
 * Stand-in for Play services' GoogleApiAvailability (play-services-base checks for Google's Play
 * services app, which can't run here): the services the app calls are the stand-ins beside this
 * folder, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
