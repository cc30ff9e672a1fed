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
 * IntentService for rating an offer.
 */
public class RateOfferService extends IntentService {
    /**
     * Action for this service's local broadcasts. Receivers read RESULT_KEY and, on failure,
     * MESSAGE_KEY.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.rateofferservice";
    public static final String RESULT_KEY = "reskey";
    public static final String MESSAGE_KEY = "mesKey";

    private static final String statusMessageKey = "status";
    private static final String successKey = "success";
    private static final String errorMessageKey = "message";
    /**
     * The start keys are private, so startRateService is the only way to build a valid start
     * intent.
     */
    private static final String offerIdKey = "offerIdKey";
    private static final String offerRatingKey = "offerRatingKey";

    public RateOfferService() {
        super("RateOfferService");
    }

    /**
     * Checks whether or not an Intent is filled with parameters and contacts the QLPoint server on
     * a separate working thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Integer.MIN_VALUE marks a missing offer id. The rating falls back to 0 when absent.
        int offerId = Integer.MIN_VALUE;
        int offerRating = 0;

        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                offerId = extras.getInt(offerIdKey, Integer.MIN_VALUE);
                offerRating = extras.getInt(offerRatingKey, 0);
            }
        }

        // Only the offer id is validated. A rating of 0, missing or not, is sent unchanged.
        if(offerId == Integer.MIN_VALUE)
            publishFailure(getString(R.string.no_offer_id)    /* No Offer ID is available */);
        else {
            ServerResponseListener listener = new ServerResponseListener() {
                @Override
                public void onResponse(ServerResponse response) {
                    readResponse(response);
                }
            };

            String token = PreferenceUtilities.getToken(getApplicationContext());
            ComUtilities.rateOffer(token, offerId, offerRating, listener);
        }
    }

    /**
     * Checks whether or not the ServerResponse is ok and reads the status that it contains.
     * Publishes a success broadcast if the status is "ok". Otherwise publishes a failure
     * broadcast to listener.
     *
     * @param serverResponse ServerResponse containing success and error messages.
     */
    private void readResponse(ServerResponse serverResponse) {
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
                // Unlike the other services, success comes from the "status" field, compared
                // case-insensitively, so "OK" and "Ok" both count.
                String result = json.getString(statusMessageKey).toLowerCase();

                if(result.equals("ok"))
                    publishSuccess();
                else
                    publishFailure(getString(R.string.error_internal_server));
            } catch (JSONException e) {
                // A missing "status" key lands here as well as a body that is not JSON.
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
     * Publishes success message to listener.
     */
    private void publishSuccess() {
        // The success broadcast has no message; only RESULT_KEY is set.
        Intent intent = new Intent(NOTIFICATION);

        Bundle extras = new Bundle();
        extras.putBoolean(RESULT_KEY, true);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Static method that will start the IntentService with specified parameters.
     *
     * @param context   Context that uses the IntentService.
     * @param offerId   Id of the offer that contains offer rating.
     * @param offerRating    Rating of the offer.
     */
    public static void startRateService(Context context, int offerId, int offerRating) {
        Intent intent = new Intent(context, RateOfferService.class);
        intent.putExtra(offerIdKey, offerId);
        intent.putExtra(offerRatingKey, offerRating);
        context.startService(intent);
    }
}
