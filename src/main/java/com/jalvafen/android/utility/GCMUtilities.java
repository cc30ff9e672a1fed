/*
 * Handles Google Cloud Messaging registration. It checks that Google Play services are usable,
 * registers the device for SENDER_ID and keeps the registration id in a private SharedPreferences
 * file. register makes the blocking call and reports the outcome as a Bundle keyed by RESULT_KEY
 * and MESSAGE_KEY. registerInBackground runs register on an AsyncTask and passes that Bundle to a
 * RegistrationListener on the main thread. getRegistrationId reads the stored value, returning an
 * empty string until a registration has succeeded.
 */
package com.jalvafen.android.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvafen.android.listeners.RegistrationListener;

import java.io.IOException;

/**
 * Utilities for the GCM.
 */
public class GCMUtilities {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String GCM_PREFERENCES = "com.jalvafen.android.preferences.gcm";

    /**
     * Tag used on log messages.
     */
    private static final String JALVAFEN_TAG = "JALVAFEN";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Keys of register's result Bundle: RESULT_KEY holds success as a boolean, MESSAGE_KEY holds
     * the registration id or the error message.
     */
    public static final String RESULT_KEY = "resultKey";
    public static final String MESSAGE_KEY = "messageKey";

    public static String getRegistrationId(Context context) {
        return getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    private static void registerInBackground(final Context context,
                                             final RegistrationListener listener) {
        new AsyncTask<Void, Integer, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                // Runs on the worker thread, since GoogleCloudMessaging.register blocks on the
                // network.
                return register(context);
            }

            @Override
            protected void onPostExecute(Bundle result) {
                // onPostExecute runs on the main thread; with a null listener the result is
                // dropped.
                if (listener != null) {
                    if (result.getBoolean(RESULT_KEY, false))
                        listener.registrationComplete(result.getString(MESSAGE_KEY));
                    else
                        listener.registrationFailed(result.getString(MESSAGE_KEY, ""));
                }
            }
        }.execute();
    }

    /**
     * The id is stored before success is reported, so getRegistrationId returns it afterwards. On
     * IOException nothing is stored and any earlier id stays.
     */
    public static Bundle register(Context context) {
        Bundle bundle = new Bundle();
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regid = gcm.register(SENDER_ID);
            storeRegistrationId(context, regid);
            bundle.putBoolean(RESULT_KEY, true);
            bundle.putString(MESSAGE_KEY, regid);
        } catch (IOException ex) {
            bundle.putBoolean(RESULT_KEY, false);
            bundle.putString(MESSAGE_KEY, ex.getMessage());
        }
        return bundle;
    }

    /**
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Returns true only when Play services report SUCCESS. A recoverable error shows the
     * resolution dialog and returns false; an unrecoverable one logs, finishes the activity and
     * returns false.
     */
    public static boolean checkPlayServices(Activity activity) {
        boolean result = false;
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(JALVAFEN_TAG, "This device is not supported.");
                activity.finish();
            }
        }
        else
            result = true;
        return result;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(GCM_PREFERENCES, Context.MODE_PRIVATE);
    }
}
