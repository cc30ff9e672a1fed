package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService for resetting the password of a consumer.
 */
public class ResetPasswordService extends IntentService {
    /**
     * Action for this service's local broadcasts. On success, EMAIL_KEY and PASSWORD_KEY are
     * returned; on failure, MESSAGE_KEY is returned.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.resetpasswordservice";
    public static final String RESULT_KEY = "reskey";
    public static final String EMAIL_KEY = "emailKey";
    public static final String PASSWORD_KEY = "passwordKey";
    public static final String MESSAGE_KEY = "mesKey";

    private static final String successKey = "success";
    private static final String errorMessageKey = "message";
    /**
     * Private, so only startService can put the reset code into a start intent.
     */
    private static final String codeKey = "codeKey";

    /**
     * C'Tor. Make sure to set this service up in the Android Manifest.
     */
    public ResetPasswordService() {
        super("ResetPasswordService");
    }

    /**
     * Checks whether or not an Intent is filled with parameters and contacts the QLPoint server on
     * a separate working thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String emailIn = null;
        String passwordIn = null;
        String codeIn = null;

        if(intent != null) {
            Bundle extras = intent.getExtras();

            if(extras != null) {
                emailIn = extras.getString(EMAIL_KEY);
                passwordIn = extras.getString(PASSWORD_KEY);
                codeIn = extras.getString(codeKey);
            }
        }

        // Checked in the order email, code, password. Only the first missing value is reported;
        // empty strings pass.
        if (emailIn == null)
            publishFailure(getString(R.string.no_email)     /* No email is available */);
        else if (codeIn == null)
            publishFailure(getString(R.string.no_code)     /* No code is available */);
        else if(passwordIn == null)
            publishFailure(getString(R.string.no_password)      /* No password is available */);
        else {
            // Final copies for the listener. The code is only needed for the request itself, so it
            // is not captured.
            final String email = emailIn;
            final String password = passwordIn;

            ServerResponseListener listener = new ServerResponseListener() {
                @Override
                public void onResponse(ServerResponse response) {
                    // Email and password are passed through so the success broadcast can return
                    // them.
                    readResponse(response, email, password);
                }
            };

            ComUtilities.resetPassword(email, codeIn, password, listener); // Send request, check for response and notify listener
        }
    }

    /**
     * Checks whether or not the ServerResponse is ok and parses the response data that it contains.
     * Publishes email and password if the JSON message reports success. Otherwise publishes
     * failure broadcast to listener.
     *
     * @param serverResponse ServerResponse containing success and error messages.
     */
    private void readResponse(ServerResponse serverResponse, String email, String password) {
        // Error path: the server's "message" is preferred, with the status message as fallback
        // when the body is not JSON or lacks the key.
        if(!DataUtilities.isOk(serverResponse)) {
            try {
                JSONObject json = new JSONObject(serverResponse.getMessage());

                publishFailure(json.getString(errorMessageKey));
            } catch (JSONException e) {
                publishFailure(serverResponse.getStatusMessage());
            }
        } else {
            try {
                JSONObject json = new JSONObject(serverResponse.getMessage());
                boolean result = json.getBoolean(successKey);

                // A "success": false body is reported with a generic string, not the server's
                // text.
                if(result)
                    publishSuccess(email, password);
                else
                    publishFailure(getString(R.string.error_internal_server));
            } catch (JSONException e) {
                publishFailure(getString(R.string.error_parsing));
            }
        }
    }

    /**
     * Publishes error message to listener.
     *
     * @param message   Error message that needs to be published.
     */
    private void publishFailure(String message) {
        Intent intent = new Intent(NOTIFICATION);

        Bundle extras = new Bundle();
        extras.putBoolean(RESULT_KEY, false);
        extras.putString(MESSAGE_KEY, message);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes success message together with the email and the new password.
     */
    private void publishSuccess(String email, String password) {
        Intent intent = new Intent(NOTIFICATION);

        Bundle extras = new Bundle();
        extras.putBoolean(RESULT_KEY, true);
        // The credentials travel in a LocalBroadcastManager broadcast, which is delivered only
        // inside this app's process.
        extras.putString(EMAIL_KEY, email);
        extras.putString(PASSWORD_KEY, password);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Static method that will start the IntentService with specified parameters.
     *
     * @param context   Context that uses the IntentService.
     * @param email   Email of the consumer whose password needs to be reset.
     * @param code  Reset code of the consumer.
     * @param password  New password of the consumer.
     */
    public static void startService(Context context, String email, String code, String password) {
        Intent intent = new Intent(context, ResetPasswordService.class);
        intent.putExtra(EMAIL_KEY, email);
        intent.putExtra(codeKey, code);
        intent.putExtra(PASSWORD_KEY, password);
        context.startService(intent);
    }
}
