/*
 * Stand-in for the Google Play services location and connection API, which needs the Google Play
 * services host: the entry point of the location API.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
