/*
 * Stand-in for Google Play services' fused location (com.google.android.gms.location). There
 * are no Play services here, so the client answers from the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
