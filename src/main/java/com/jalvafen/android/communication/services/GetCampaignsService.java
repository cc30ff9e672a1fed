package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Campaign;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.enums.ServerSort;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches campaigns, optionally skipping a number of records, and reports on NOTIFICATION.
 * MESSAGE_KEY holds a Bundle of campaigns on success and a String on failure.
 */
public class GetCampaignsService extends IntentService
{
    public final static String NOTIFICATION = "com.jalvafen.android.communication.services.getcampaignsservice";
    public final static String RESULT_KEY = "reskey";
    public final static String MESSAGE_KEY = "mesKey";

    public final static String SEARCH_TERM_KEY ="searchTermKey";
    public final static String SORT_KEY = "sortKey";

    private static final String skipRecordsKey = "skipRecords";

    private static final String successKey = "success";
    private static final String errorMessageKey = "message";

    private static final String campaignsKey = "campaigns";

    public GetCampaignsService()
    {
        super("GetCampaignsService");
    }

    /**
     * Called when the service is started. Starts to get a list of campaigns from server and
     * reports the result using a local broadcast.
     * @param intent: The intent used to start the service.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Defaults to 0 when the key is absent and is passed unchanged to getCampaigns. For
        // example, startService(context, 20) sends 20, while a null skipRecords leaves 0.
        int skipRecords = 0;
        // Stays null only when SORT_KEY is absent. Both startService overloads always set
        // DateRateMinus.
        ServerSort sort = null;

        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                if(extras.containsKey(skipRecordsKey))
                {
                    skipRecords = extras.getInt(skipRecordsKey);
                }
                if(extras.containsKey(SORT_KEY))
                {
                    // The sort travels as its ordinal, and values() maps it back. The constant
                    // order must therefore match where the intent is built, and an ordinal outside
                    // the array throws.
                    sort = ServerSort.values()[extras.getInt(SORT_KEY)];
                }
            }
        }


        String token = PreferenceUtilities.getToken(getApplicationContext());

        ServerResponseListener listener = new ServerResponseListener()
        {
            @Override
            public void onResponse(ServerResponse response)
            {
                readResponse(response);
            }
        };

        ComUtilities.getCampaigns(token, skipRecords, sort, listener);
    }

    /**
     * Method to read a response from the server to a get campaigns operation
     * @param response: The response returned by the server
     */
    private void readResponse(ServerResponse response)
    {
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
                // Success is judged by the presence of the campaigns array; the success flag is
                // not read. A body without the array gives the internal server error text, and
                // invalid JSON gives error_parsing.
                if(json.has(campaignsKey))
                {
                    Campaign[] campaigns = Campaign.getCampaignsFromJSON(json.getJSONArray(campaignsKey));
                    publishSuccess(campaigns);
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
     * Method to report a get campaigns failure.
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
     * Method to report a successful get campaigns.
     * @param campaigns: A list of campaigns that have been requested to be shown in the UI.
     */
    private void publishSuccess(Campaign[] campaigns)
    {
        Intent broadcastIntent = new Intent(NOTIFICATION);
        Bundle messageBundle = new Bundle();
        messageBundle.putBoolean(RESULT_KEY, true);

        Bundle campaignBundle = new Bundle();
        Campaign.addCampaignsToBundle(campaigns, campaignBundle);
        // MESSAGE_KEY is a Bundle here but a String in publishFailure, so receivers must check
        // RESULT_KEY first.
        messageBundle.putBundle(MESSAGE_KEY, campaignBundle);

        broadcastIntent.putExtras(messageBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Method to allow for service to be started.
     */
    public static void startService(Context context, Integer skipRecords)
    {
        Intent intent = new Intent(context, GetCampaignsService.class);
        intent.putExtra(SORT_KEY, ServerSort.DateRateMinus.ordinal());
        // A null skipRecords omits the key, and onHandleIntent then uses 0.
        if(skipRecords != null)
        {
            intent.putExtra(skipRecordsKey, skipRecords);
        }
        context.startService(intent);
    }

    /**
     * Method to allow for service to be started.
     */
    public static void startService(Context context)
    {
        Intent intent = new Intent(context, GetCampaignsService.class);
        intent.putExtra(SORT_KEY, ServerSort.DateRateMinus.ordinal());
        context.startService(intent);
    }

}
