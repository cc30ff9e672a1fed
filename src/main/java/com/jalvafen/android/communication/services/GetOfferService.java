/*
 * Loads one offer by its id on an IntentService worker thread and reports the result as a local
 * broadcast. startService puts the id into an intent extra. onHandleIntent checks the id and
 * passes it, with the stored token and a listener, to ComUtilities.getOffer. The listener hands
 * the reply to readResponse, which turns it into an Offer or an error message. Every broadcast,
 * success or failure, echoes the requested id under OFFER_ID_KEY so a receiver can match the
 * result to the offer it asked for.
 */
package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOfferService extends IntentService {

    /**
     * Action of every broadcast sent here. The RESULT_KEY and MESSAGE_KEY values match those of
     * the other services, but the action differs.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.getofferservice";

    public static final String RESULT_KEY = "reskey";
    public static final String MESSAGE_KEY = "mesKey";

    private static final String errorMessageKey = "message";
    private static final String successKey = "success";
    private static final String offerKey = "offer";

    public static final String OFFER_ID_KEY = "offerIdKey";

    public GetOfferService() {
        super("GetOfferService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Integer.MIN_VALUE is the "no id" marker, and getInt also defaults to it. A missing
        // intent, missing extras or an absent key therefore all end in the no_offer_id failure,
        // whose broadcast carries MIN_VALUE as the id. A caller that really passes MIN_VALUE is
        // treated the same way.
        int offerId = Integer.MIN_VALUE;
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                offerId = b.getInt(OFFER_ID_KEY, Integer.MIN_VALUE);
            }
        }
        if (offerId == Integer.MIN_VALUE) {
            publishFailure(getString(R.string.no_offer_id), offerId);
            return;
        }

        // offerId is reassigned above, so it is not effectively final. The anonymous listener
        // needs this final copy to capture it.
        final int finalOfferId = offerId;
        ServerResponseListener responseListener = new ServerResponseListener() {
            @Override
            public void onResponse(ServerResponse response) {
                readResponse(finalOfferId, response);
            }
        };
        String token = PreferenceUtilities.getToken(getApplicationContext());
        ComUtilities.getOffer(token, offerId, responseListener);
    }

    private void readResponse(int offerId, ServerResponse response) {
        // For a reply that is not OK, the message comes from the error body's "message" field, or
        // from the status message if that body is not such JSON.
        if (!DataUtilities.isOk(response)) {
            try {
                publishFailure(new JSONObject(response.getMessage()).getString(errorMessageKey), offerId);
            } catch (JSONException exception) {
                publishFailure(response.getStatusMessage(), offerId);
            }
        } else {
            try {
                JSONObject obj = new JSONObject(response.getMessage());
                // On success the "offer" object is converted by the Offer constructor. JSON or
                // parse errors in that conversion become the parsing-error string.
                if (obj.getBoolean(successKey)) {
                    publishSuccess(new Offer(obj.getJSONObject(offerKey)), offerId);
                } else {
                    publishFailure(getString(R.string.error_internal_server), offerId);
                }
            } catch (JSONException | ParseException exception) {
                publishFailure(getString(R.string.error_parsing), offerId);
            }
        }
    }

    /**
     * The id is included even on failure, so a receiver can clear the loading state for that
     * specific offer.
     */
    private void publishFailure(String message, int offerId) {
        Intent i = new Intent(NOTIFICATION);
        Bundle b = new Bundle();
        b.putBoolean(RESULT_KEY, false);
        b.putInt(OFFER_ID_KEY, offerId);
        b.putString(MESSAGE_KEY, message);
        i.putExtras(b);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * The Offer is serialized into a nested Bundle under MESSAGE_KEY, next to the success flag and
     * the id.
     */
    private void publishSuccess(Offer offer, int offerId) {
        Intent i = new Intent(NOTIFICATION);
        Bundle b = new Bundle();
        b.putBoolean(RESULT_KEY, true);
        b.putInt(OFFER_ID_KEY, offerId);
        Bundle offerBundle = new Bundle();
        offer.addToBundle(offerBundle);
        b.putBundle(MESSAGE_KEY, offerBundle);
        i.putExtras(b);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Entry point for callers. It stores the id under OFFER_ID_KEY, where onHandleIntent reads it.
     */
    public static void startService(Context context, int offerId) {
        Intent service = new Intent(context, GetOfferService.class);
        service.putExtra(OFFER_ID_KEY, offerId);
        context.startService(service);
    }

}
