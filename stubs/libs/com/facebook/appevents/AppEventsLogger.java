package com.facebook.appevents;

import android.content.Context;

/**
 * Stands in for com.facebook.appevents.AppEventsLogger of the Facebook SDK 4 (not served here).
 * App events go to Facebook's servers, which are not reached from here, so nothing is logged.
 */
public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
