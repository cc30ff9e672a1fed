package com.google.android.gms.common;

/**
 * Stands in for com.google.android.gms.common.ConnectionResult of Google Play services (not
 * served here): the result codes of GooglePlayServicesUtil.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
