package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches retailers and reports on NOTIFICATION. MESSAGE_KEY holds a Bundle of retailers on
 * success and a String on failure.
 */
public class GetAllRetailersService extends IntentService
{
    public final static String NOTIFICATION = "com.jalvafen.android.communication.services.getallretailersservice";
    public final static String RESULT_KEY = "reskey";
    public final static String MESSAGE_KEY = "mesKey";
    public final static String IS_REAL_KEY ="isReal";

    private static final String successKey = "success";
    private static final String errorMessageKey = "message";

    private static final String retailersKey = "retailers";

    public GetAllRetailersService()
    {
        super("GetAllRetailersService");
    }

    /**
     * Called when the service is started. Starts to get the retailers from the server. The
     * result is reported using a local broadcast.
     * @param intent: The intent used to start the service. May contain a boolean in the
     *                isReal key; true if missing
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Defaults to the real-retailer request when the flag is absent. startService always sets
        // it.
        boolean isReal = true;
        Bundle extras = intent.getExtras();
        // extras may be null when the intent was not built by startService.
        if(extras != null && extras.containsKey(IS_REAL_KEY))
        {
            isReal = extras.getBoolean(IS_REAL_KEY);
        }

        // Both requests share readResponse, so the broadcast does not say which list was fetched.
        if(isReal)
        {
            ComUtilities.getRealRetailers(PreferenceUtilities.getToken(getApplicationContext()),
                    new ServerResponseListener()
                    {
                        @Override
                        public void onResponse(ServerResponse response)
                        {
                            readResponse(response);
                        }
                    });
        }
        else
        {
            ComUtilities.getAllRetailers(PreferenceUtilities.getToken(getApplicationContext()),
                    new ServerResponseListener()
                    {
                        @Override
                        public void onResponse(ServerResponse response)
                        {
                            readResponse(response);
                        }
                    });
        }
    }

    /**
     * Method to read a response from the server to a get retailers operation
     * @param response: The response returned by the server
     */
    private void readResponse(ServerResponse response)
    {
        // Error bodies may be JSON with a message field. Otherwise the status message is reported.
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
                JSONObject json = new JSONObject(response.getMessage());
                // A missing success field or retailers array throws JSONException and reports
                // error_parsing. A false success reports the internal server error text.
                boolean success = json.getBoolean(successKey);
                if(success)
                {
                    Retailer[] retailers = Retailer.getRetailersFromJSON(json.
                            getJSONArray(retailersKey));
                    publishSuccess(retailers);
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
     * Method to report a get retailers failure.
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
     * Method to report a successful get retailers.
     * @param retailers: the array of retailers that have been fetched from the server.
     */
    private void publishSuccess(Retailer[] retailers)
    {
        Intent broadcastIntent = new Intent(NOTIFICATION);
        Bundle messageBundle = new Bundle();
        messageBundle.putBoolean(RESULT_KEY, true);

        Bundle retailersBundle = new Bundle();
        Retailer.addRetailersToBundle(retailers, retailersBundle);
        // MESSAGE_KEY is a Bundle here but a String in publishFailure, so receivers must check
        // RESULT_KEY first.
        messageBundle.putBundle(MESSAGE_KEY, retailersBundle);

        broadcastIntent.putExtras(messageBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Method to allow for get all retailers service to start.
     * @param context: The context used to start the service
     */
    public static void startService(Context context)
    {
        // Delegates with true, so the default is the real retailers only.
        startService(context, true);
    }

    /**
     * Method to allow for get all retailers service to start.
     * @param context: The context used to start the service
     * @param isReal: whether to get only the real retailers or all retailers. True by default
     *              if not given to this method.
     */
    public static void startService(Context context, boolean isReal)
    {
        Bundle data = new Bundle();
        data.putBoolean(IS_REAL_KEY, isReal);
        Intent intent = new Intent(context, GetAllRetailersService.class);
        intent.putExtras(data);
        context.startService(intent);
    }
}
