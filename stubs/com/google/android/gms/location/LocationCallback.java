/*
 * Stand-in for the Google Play services location and connection API, which needs the Google Play
 * services host: the callback of location updates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
