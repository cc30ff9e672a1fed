package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.notifications.OffersNotification;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService for retrieving offer and retailer data in order to push a notification.
 */
public class OfferNotificationService extends IntentService {
    /**
     * Action for every local broadcast this service sends. Receivers filter on it and read
     * RESULT_KEY, MESSAGE_KEY and OFFER_ID_KEY from the extras.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.offernotificationservice";
    public static final String RESULT_KEY = "reskey";
    public static final String MESSAGE_KEY = "mesKey";
    public static final String OFFER_ID_KEY = "offerIdKey";
    public static final String RETAILER_ID_KEY = "retailerIdKey";
    public static final String CATEGORY_ID_KEY = "categoryIdKey";

    private static final String successKey = "success";
    private static final String offerKey = "offer";
    private static final String retailerKey = "retailer";
    private static final String errorMessageKey = "message";

    /**
     * State shared between the offer callback and the retailer callback. The fields are
     * overwritten by each intent that passes the offer id check.
     */
    private Offer mOffer = null;
    private int mOfferId = -1;
    private int mRetailerId = -1;
    private int mCategoryId = -1;

    public OfferNotificationService() {
        super("OfferNotificationService");
    }

    /**
     * Checks whether or not an Intent is filled with parameters and contacts the QLPoint server on
     * a separate working thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Integer.MIN_VALUE marks a missing offer id. Only the offer id is required; retailer and
        // category fall back to -1.
        int offerId = Integer.MIN_VALUE;
        int retailerId = -1;
        int categoryId = -1;

        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                if(extras.containsKey(OFFER_ID_KEY))
                    offerId = extras.getInt(OFFER_ID_KEY, Integer.MIN_VALUE);
                if(extras.containsKey(RETAILER_ID_KEY))
                    retailerId = extras.getInt(RETAILER_ID_KEY);
                if(extras.containsKey(CATEGORY_ID_KEY))
                    categoryId = extras.getInt(CATEGORY_ID_KEY);
            }
        }

        // A missing retailer or category id does not stop the request; -1 is passed on as is.
        if(offerId == Integer.MIN_VALUE)
            publishFailure(getString(R.string.no_offer_id), offerId);
        else {
            // Copied into fields because the response listeners read the fields, not these locals.
            mOfferId = offerId;
            mRetailerId = retailerId;
            mCategoryId = categoryId;
            ComUtilities.getOffer(PreferenceUtilities.getToken(getApplicationContext()), mOfferId, new ServerResponseListener() {
                @Override
                public void onResponse(ServerResponse response) {
                    // Reads mOfferId when the callback runs. If another intent is handled first,
                    // this is that intent's id.
                    readResponseOffer(mOfferId, response);
                }
            });
        }
    }

    /**
     * Checks whether or not the ServerResponse is ok and parses the Offer data that it contains.
     * Requests retailer data if the JSON message contains Offer data. Otherwise publishes
     * failure/success broadcast to listener.
     *
     * @param offerId       Offer id of the corresponding offer that was requested.
     * @param serverResponse    ServerResponse containing success and error messages.
     */
    private void readResponseOffer(int offerId, ServerResponse serverResponse) {
        // Error path: the server's "message" is preferred. A body that is not JSON or lacks that
        // key falls back to the status message.
        if(!DataUtilities.isOk(serverResponse)) {
            try {
                JSONObject json = new JSONObject(serverResponse.getMessage());

                publishFailure(json.getString(errorMessageKey), offerId);
            } catch (JSONException e) {
                publishFailure(serverResponse.getStatusMessage(), offerId);
            }
        } else {
            try {
                JSONObject json = new JSONObject(serverResponse.getMessage());
                boolean result = json.getBoolean(successKey);
                if(result) {
                    // Offer parsing can throw ParseException as well as JSONException. Both are
                    // reported as error_parsing.
                    mOffer = new Offer(json.getJSONObject(offerKey));
                    // The retailer is requested only after the offer has parsed, so mOffer is set
                    // before publishSuccess reads it.
                    ComUtilities.getRetailer(PreferenceUtilities.getToken(getApplicationContext()), mRetailerId, new ServerResponseListener() {
                        @Override
                        public void onResponse(ServerResponse response) {
                            readResponseRetailer(mOfferId, response);
                        }
                    });
                } else {
                    // A "success": false body is reported with a generic string, not with the
                    // server's text.
                    publishFailure(getString(R.string.error_internal_server), offerId);
                }
            } catch (JSONException | ParseException e) {
                publishFailure(getString(R.string.error_parsing), offerId);
            }
        }
    }

    /**
     * Checks whether or not the ServerResponse is ok and parses the Retailer data that it contains.
     * Publishes Offer and Retailer data if the JSON message contains Retailer data. Otherwise
     * publishes failure/success broadcast to listener.
     *
     * @param offerId Offer id of the offer whose retailer was requested.
     * @param serverResponse ServerResponse containing success and error messages.
     */
    private void readResponseRetailer(int offerId, ServerResponse serverResponse) {
        if(!DataUtilities.isOk(serverResponse)) {
            try {
                JSONObject json = new JSONObject(serverResponse.getMessage());

                publishFailure(json.getString(errorMessageKey), offerId);
            } catch (JSONException e) {
                publishFailure(serverResponse.getStatusMessage(), offerId);
            }
        } else {
            try {
                JSONObject json = new JSONObject(serverResponse.getMessage());
                boolean result = json.getBoolean(successKey);

                if(result) {
                    Retailer retailer = new Retailer(json.getJSONObject(retailerKey));
                    // Success shows a notification directly and sends no broadcast, so listeners
                    // only ever receive failures.
                    publishSuccess(mOffer, retailer);
                } else {
                    publishFailure(getString(R.string.error_internal_server), offerId);
                }
            } catch (JSONException e) {
                publishFailure(getString(R.string.error_parsing), offerId);
            }
        }
    }

    /**
     * Publishes error message to listener that associates with the corresponding Offer id.
     *
     * @param message   Error message that needs to be published.
     * @param offerId   Offer id of the Offer that was associated with the failure.
     */
    private void publishFailure(String message, int offerId) {
        Intent intent = new Intent(NOTIFICATION);

        Bundle extras = new Bundle();
        extras.putBoolean(RESULT_KEY, false);
        extras.putInt(OFFER_ID_KEY, offerId);
        extras.putString(MESSAGE_KEY, message);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Show notification for the Offer and Retailer data that have been received, together with
     * the category id.
     *
     * @param offer Offer of which a notification will be pushed.
     * @param retailer  Retailer of which a notification will be pushed.
     */
    private void publishSuccess(Offer offer, Retailer retailer) {
        // Without an offer no notification is shown, and nothing else is published.
        if(offer != null && PreferenceUtilities.doAcceptNotification(this, retailer.getId()))
            OffersNotification.showNotification(this, offer, retailer, mCategoryId);
    }

    /**
     * Static method that will start the IntentService with specified parameters.
     *
     * @param context   Context that uses the IntentService.
     * @param offerId   Id of the offer that needs to be retrieved.
     * @param retailerId    Id of the corresponding retailer of the offer that needs to be retrieved.
     * @param categoryId    Id of the corresponding category of the retailer that needs to be retrieved.
     */
    public static void startService(Context context, int offerId, int retailerId, int categoryId) {
        // All three ids are always put, so every containsKey check in onHandleIntent passes for
        // intents built here.
        Intent notificationIntent = new Intent(context, OfferNotificationService.class);
        notificationIntent.putExtra(OFFER_ID_KEY, offerId);
        notificationIntent.putExtra(RETAILER_ID_KEY, retailerId);
        notificationIntent.putExtra(CATEGORY_ID_KEY, categoryId);
        context.startService(notificationIntent);
    }
}
