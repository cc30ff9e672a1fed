package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Card;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's cards and reports on NOTIFICATION. Every outcome is broadcast as a success,
 * carrying either fresh cards from the server or the cached cards when the request fails.
 */
public class GetCardsService extends IntentService
{
    public final static String NOTIFICATION = "com.jalvafen.android.communication.services.getcardsservice";
    public final static String RESULT_KEY = "reskey";
    public final static String MESSAGE_KEY = "mesKey";

    private static final String successKey = "success";
    private static final String errorMessageKey = "message";

    private static final String cardsKey = "cards";

    public GetCardsService()
    {
        super("GetCardsService");
    }

    /**
     * Called when the service is started.  Starts to get a list of all cards with server.  The
     * result is reported using a local broadcast.
     * @param intent: The intent used to start the service.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String token = PreferenceUtilities.getToken(getApplicationContext());

        ServerResponseListener listener = new ServerResponseListener()
        {
            @Override
            public void onResponse(ServerResponse response)
            {
                readResponse(response);
            }
        };
        ComUtilities.getCards(token, listener);
    }

    /**
     * Method to read a response from the server to a get cards operation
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
                boolean success = json.getBoolean(successKey);

                if(success)
                {
                    Card[] cards = Card.
                            getCardsFromJSON(json.getJSONArray(cardsKey));
                    // Only server cards are passed with fromCache false, so only they are saved.
                    publishSuccess(cards, false);
                }
                else
                {
                    publishFailure(getString(R.string.error_internal_server));
                }
            }
            catch(JSONException | ParseException e)
            {
                // Parse failures also go through publishFailure and so fall back to the cache.
                publishFailure(getString(R.string.error_parsing));
            }
        }
    }

    /**
     * Method to handle a get cards failure. The message is ignored and the cached cards are
     * reported as a success instead.
     * @param message: The error message
     */
    private void publishFailure(String message)
    {
        // Every failure ends here: an error status, a false success or an unparseable body. The
        // message is dropped and the last saved cards are sent.
        Card[] cards = PreferenceUtilities.getCards(getApplicationContext());
        publishSuccess(cards, true);
    }

    /**
     * Method to report a successful get cards. Cards not coming from the cache are saved first.
     * @param cards: A list of the cards that have been requested to be shown in the UI.
     * @param fromCache: whether the cards were read from the cache
     */
    private void publishSuccess(Card[] cards, boolean fromCache)
    {
        // Cached cards are not written back, so a failure leaves the stored cards unchanged.
        if(!fromCache)
        {
            PreferenceUtilities.saveCardsJalvafen(getApplicationContext(), cards);
        }

        Intent broadcastIntent = new Intent(NOTIFICATION);
        Bundle messageBundle = new Bundle();
        // RESULT_KEY is always true for this service, and MESSAGE_KEY is always a Bundle.
        messageBundle.putBoolean(RESULT_KEY, true);

        Bundle cardBundle = new Bundle();
        Card.addCardsToBundle(cards, cardBundle);
        messageBundle.putBundle(MESSAGE_KEY, cardBundle);


        broadcastIntent.putExtras(messageBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Method to allow for service to started.
     * @param context: The context used for GetCardsService
     */
    public static void startService(Context context)
    {
        Intent intent = new Intent(context, GetCardsService.class);
        context.startService(intent);
    }
}
