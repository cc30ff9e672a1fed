package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.RetailerReceiptList;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches all receipts, or only matching ones when a search term is given, and reports on
 * NOTIFICATION. On success MESSAGE_KEY holds a Bundle of retailer receipt lists; on failure it
 * holds a String.
 */
public class GetAllReceiptsService extends IntentService
{
    public final static String NOTIFICATION = "com.jalvafen.android.communication.services.getallreceiptsservice";
    public final static String RESULT_KEY = "reskey";
    public final static String MESSAGE_KEY = "mesKey";
    public final static String SEARCH_TERM_KEY ="searchTermKey";

    private static final String successKey = "success";
    private static final String errorMessageKey = "message";

    private static final String receiptsKey = "receipts";

    public GetAllReceiptsService()
    {
        super("GetAllReceiptsService");
    }

    /**
     * Called when the service is started. Starts to get a list of all receipts with server, or
     * searches receipts if a search term is given. The result is reported using a local broadcast.
     * @param intent: The intent used to start the service.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String searchTerm = null;
        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                // An absent key gives null, which selects the full list below.
                searchTerm = extras.getString(SEARCH_TERM_KEY, null);
            }
        }
        // Copied into a final local so the anonymous listener can capture it.
        final String finalSearchTerm = searchTerm;
        String token = PreferenceUtilities.getToken(getApplicationContext());

        ServerResponseListener listener = new ServerResponseListener()
        {
            @Override
            public void onResponse(ServerResponse response)
            {
                readResponse(response, finalSearchTerm);
            }
        };
        // Only null selects getAllReceipts. An empty string is still sent as a search.
        if(searchTerm == null)
        {
            ComUtilities.getAllReceipts(token, listener);
        }
        else
        {
            ComUtilities.searchReceipts(token, searchTerm, listener);
        }
    }

    /**
     * Method to read a response from the server to a get all receipts operation
     * @param response: The response returned by the server
     * @param searchTerm: The search term that was used in the search. null if there was not a
     *                     search term.
     */
    private void readResponse(ServerResponse response, String searchTerm)
    {
        // Error bodies may be JSON with a message field. Otherwise the status message is reported.
        if(!DataUtilities.isOk(response))
        {
            try
            {
                JSONObject json = new JSONObject(response.getMessage());
                publishFailure(json.getString(errorMessageKey), searchTerm);
            }
            catch(JSONException e)
            {
                publishFailure(response.getStatusMessage(), searchTerm);
            }
        }
        else
        {
            try
            {
                JSONObject json = new JSONObject(response.getMessage());
                // A missing success field or receipts array throws JSONException, and building the
                // lists may throw ParseException. Both report error_parsing.
                boolean success = json.getBoolean(successKey);

                if(success)
                {
                    RetailerReceiptList[] retailerReceiptLists = RetailerReceiptList.
                            getRetailerReceiptListsFromJSON(json.getJSONArray(receiptsKey));
                    publishSuccess(retailerReceiptLists, searchTerm);
                }
                else
                {
                    publishFailure(getString(R.string.error_internal_server), searchTerm);
                }
            }
            catch(JSONException | ParseException e)
            {
                publishFailure(getString(R.string.error_parsing), searchTerm);
            }
        }
    }

    /**
     * Method to report a get all receipts failure.
     * @param message: The error message to report
     * @param searchTerm: The search term that was used in the search. null if there was not a
     *                     search term.
     */
    private void publishFailure(String message, String searchTerm)
    {
        Intent broadcastIntent = new Intent(NOTIFICATION);
        Bundle messageBundle = new Bundle();
        messageBundle.putBoolean(RESULT_KEY, false);
        messageBundle.putString(MESSAGE_KEY, message);
        // Echoing the term lets a receiver tell which search a result belongs to. For the full
        // list the key is absent.
        if(searchTerm != null)
        {
            messageBundle.putString(SEARCH_TERM_KEY, searchTerm);
        }

        broadcastIntent.putExtras(messageBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Method to report a successful get all receipts.
     * @param searchTerm: The search term that was used in the search. null if there was not a
     *                     search term.
     * @param retailerReceiptLists: A list of the retailers and their corresponding receipts that have
     *                       are request to be shown in the UI.
     */
    private void publishSuccess(RetailerReceiptList[] retailerReceiptLists, String searchTerm)
    {
        Intent broadcastIntent = new Intent(NOTIFICATION);
        Bundle messageBundle = new Bundle();
        messageBundle.putBoolean(RESULT_KEY, true);

        if(searchTerm != null)
        {
            messageBundle.putString(SEARCH_TERM_KEY, searchTerm);
        }

        Bundle retailerReceiptListBundle = new Bundle();
        RetailerReceiptList.addRetailerReceiptListsToBundle(retailerReceiptLists,
                retailerReceiptListBundle);
        // MESSAGE_KEY is a Bundle here but a String in publishFailure, so receivers must check
        // RESULT_KEY first.
        messageBundle.putBundle(MESSAGE_KEY, retailerReceiptListBundle);

        broadcastIntent.putExtras(messageBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Method to allow for service to started.
     * @param context: The context used for GetAllReceiptsService
     */
    public static void startService(Context context)
    {
        // null means no search term, so the full list is fetched.
        startService(context, null);
    }

    /**
     * Method to allow for service to started.
     * @param context: The context used for GetAllReceiptsService
     * @param searchTerm: The search term to use in the search. null if there is not a
     *                     search term.
     */
    public static void startService(Context context, String searchTerm)
    {
        Intent intent = new Intent(context, GetAllReceiptsService.class);

        if(searchTerm != null)
        {
            intent.putExtra(SEARCH_TERM_KEY, searchTerm);
        }

        context.startService(intent);
    }
}
