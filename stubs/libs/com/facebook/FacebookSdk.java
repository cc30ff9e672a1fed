package com.facebook;

import android.content.Context;

/**
 * Stands in for com.facebook.FacebookSdk of the Facebook SDK 4 (not served here). The stand-in
 * reads no application id and talks to no server, so there is nothing to set up.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
