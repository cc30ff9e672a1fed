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
 * Sends one forgot-password request per start and reports the outcome as a local broadcast on
 * NOTIFICATION. Receivers read RESULT_KEY as a boolean; MESSAGE_KEY carries a String only on
 * failure.
 */
public class ForgotPasswordService extends IntentService
{
    public final static String NOTIFICATION = "com.jalvafen.android.communication.services.forgotpasswordservice";
    public final static String RESULT_KEY = "reskey";
    public final static String MESSAGE_KEY = "mesKey";

    /**
     * Extra key shared by startService and onHandleIntent; both must use this constant or the
     * email is never found.
     */
    private static final String emailKey = "emailKey";

    private static final String successKey = "success";
    private static final String errorMessageKey = "message";

    public ForgotPasswordService() {
        super("ForgotPasswordService");
    }

    /**
     * Called when the service is started.  Reads the email from the arguments and sends a forgot
     * password request. The result is reported using a local broadcast.
     * @param intent: The intent used to start the service. Needs to contain the email in the
     *                emailKey key
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String email = null;
        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                email = extras.getString(emailKey);
            }
        }

        final String finalEmail = email;
        // A null intent, missing extras or a missing email all end in the no_email failure, and no
        // request is sent. An empty string is not null and is still sent.
        if(finalEmail != null)
        {
            ServerResponseListener listener = new ServerResponseListener() {
                @Override
                public void onResponse(ServerResponse response)
                {
                    readResponse(response);
                }
            };
            ComUtilities.sendForgotPassword(finalEmail, listener);
        }
        else
        {
            publishFailure(getString(R.string.no_email));
        }
    }

    /**
     * Method to read a response from the server to a forgot password operation
     * @param response: The response returned by the server
     */
    private void readResponse(ServerResponse response)
    {
        // Error responses may carry a JSON body with a message field. If the body is not JSON or
        // lacks that field, a JSONException is thrown and the status message is reported instead.
        if(!DataUtilities.isOk(response))
        {
            try
            {
                JSONObject json = new JSONObject(response.getMessage());
                publishFailure(json.getString(errorMessageKey));
            }
            catch(JSONException e)
            {
                publishFailure(response.getStatusMessage());
            }
        }
        else
        {
            try
            {
                // A missing success field throws JSONException and is reported as a parsing error.
                // A false success gives the internal server error text.
                JSONObject json = new JSONObject(response.getMessage());
                boolean success = json.getBoolean(successKey);
                if(success)
                {
                    publishSuccess();
                }
                else
                {
                    publishFailure(getString(R.string.error_internal_server));
                }
            }
            catch(JSONException e)
            {
                publishFailure(getString(R.string.error_parsing));
            }
        }
    }

    /**
     * Method to report a forgot password failure.
     * @param message: The error message to report
     */
    private void publishFailure(String message)
    {
        Intent broadcastIntent = new Intent(NOTIFICATION);
        Bundle messageBundle = new Bundle();
        messageBundle.putBoolean(RESULT_KEY, false);
        messageBundle.putString(MESSAGE_KEY, message);

        broadcastIntent.putExtras(messageBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Method to report a successful forgot password request.
     */
    private void publishSuccess()
    {
        Intent broadcastIntent = new Intent(NOTIFICATION);
        Bundle messageBundle = new Bundle();
        // No MESSAGE_KEY is set on success, so receivers must not expect one.
        messageBundle.putBoolean(RESULT_KEY, true);

        broadcastIntent.putExtras(messageBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Method to allow for forgot password service to start.
     * @param context: The context to use for forgot password
     * @param email: The email
     */
    public static void startService(Context context, String email)
    {
        Intent intent = new Intent(context, ForgotPasswordService.class);
        intent.putExtra(emailKey, email);
        context.startService(intent);
    }
}
