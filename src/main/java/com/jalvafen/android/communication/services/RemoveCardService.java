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
import com.jalvafen.android.utility.PreferenceUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService for removing a debit or credit card.
 */
public class RemoveCardService extends IntentService {
    /**
     * Action for this service's local broadcasts. Both outcomes carry CARD_ID_KEY so receivers can
     * match the result to a card.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.removecardservice";
    public static final String RESULT_KEY = "reskey";
    public static final String MESSAGE_KEY = "mesKey";
    public static final String CARD_ID_KEY = "cardIdKey";
    private static final String successKey = "success";
    private static final String errorMessageKey = "message";


    public RemoveCardService() { super("RemoveCardService"); }

    /**
     * Checks whether or not an Intent is filled with parameters and contacts the QLPoint server on
     * a separate working thread.
     * @param intent Intent that started this service and contains parameters
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // -1 doubles as "not given", so a card whose id is -1 is reported as no_card_id and never
        // sent.
        int cardId = -1;
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                if(extras.containsKey(CARD_ID_KEY))
                    cardId = extras.getInt(CARD_ID_KEY);
            }
        }

        // The failure broadcast carries -1 as the card id here.
        if(cardId == -1)
            publishFailure(getString(R.string.no_card_id), cardId);
        else {
            // Final copy so the anonymous listener can capture the id.
            final int cardIdTemp = cardId;
            ServerResponseListener listener = new ServerResponseListener() {
                @Override
                public void onResponse(ServerResponse response) {
                    readResponse(cardIdTemp, response);
                }
            };
            // The server call takes the card id as a String.
            ComUtilities.removeCard(PreferenceUtilities.getToken(getApplicationContext()), String.valueOf(cardId), listener);
        }
    }

    /**
     * Checks whether or not the ServerResponse is ok and parses the response data that it contains.
     * Publishes a success broadcast with the card id if the JSON message reports success. Otherwise
     * publishes failure broadcast to listener.
     * @param cardId int containing the id of the card
     * @param response ServerResponse containing success and error messages.
     */
    private void readResponse(int cardId, ServerResponse response) {
        // Error path: the server's "message" is preferred, with the status message as fallback
        // when the body is not JSON or lacks the key.
        if(!DataUtilities.isOk(response)) {
            try {
                JSONObject json = new JSONObject(response.getMessage());
                publishFailure(json.getString(errorMessageKey), cardId);
            } catch (JSONException e) {
                publishFailure(response.getStatusMessage(), cardId);
            }
        } else {
            try {
                JSONObject json = new JSONObject(response.getMessage());
                boolean result = json.getBoolean(successKey);

                if(result)
                    publishSuccess(cardId);
                else
                    publishFailure(getString(R.string.error_internal_server), cardId);
            } catch (JSONException e) {
                publishFailure(getString(R.string.error_parsing), cardId);
            }
        }
    }

    /**
     * Sends a failure broadcast to the BroadcastReceiver containing the error message.
     * @param message String containing the error message
     * @param cardId int containing the id of the card
     */
    private void publishFailure(String message, int cardId) {
        Intent intent = new Intent(NOTIFICATION);

        Bundle extras = new Bundle();
        extras.putBoolean(RESULT_KEY, false);
        extras.putString(MESSAGE_KEY, message);
        extras.putInt(CARD_ID_KEY, cardId);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Removes the card from the PreferenceUtilities object, sends a success broadcast to the BroadcastReceiver
     * @param cardId int containing the id of the card
     */
    private void publishSuccess(int cardId) {
        // The stored card is removed only after the server confirms success, and before the
        // broadcast, so receivers already see the updated preferences.
        PreferenceUtilities.removeCard(getApplicationContext(), cardId);
        Intent intent = new Intent(NOTIFICATION);

        Bundle extras = new Bundle();
        extras.putBoolean(RESULT_KEY, true);
        extras.putInt(CARD_ID_KEY, cardId);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Creates the intent, puts the card id as extra and start the Service
     * @param context the context
     * @param cardId int containing the id of the card
     */
    public static void startService(Context context, int cardId) {
        Intent intent = new Intent(context, RemoveCardService.class);
        intent.putExtra(CARD_ID_KEY, cardId);
        context.startService(intent);
    }
}
