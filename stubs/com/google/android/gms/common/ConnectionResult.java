/*
 * Stand-in for the Google Play services location and connection API, which needs the Google Play
 * services host: the result of a failed connection.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
