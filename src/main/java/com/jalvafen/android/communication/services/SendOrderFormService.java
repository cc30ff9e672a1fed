/*
 * Sends an order form for one product to the server and reports the outcome through a local
 * broadcast. startService packs nine string extras into an Intent. onHandleIntent runs on the
 * IntentService worker thread: it reads those extras back under the same private keys, adds the
 * stored token and passes everything to ComUtilities.sendOrderForm with a listener. The listener
 * parses the response body as JSON and broadcasts on NOTIFICATION with RESULT_KEY set to true only
 * when the body's "success" field is true.
 */
package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService for sending the Order Form by email.
 */
public class SendOrderFormService extends IntentService {
    /**
     * Receivers must register for this exact action string to hear either outcome.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.SendOrderFormService";
    public static final String RESULT_KEY = "reskey";

    private static final String successKey = "success";
    /**
     * These extra keys are private, so the values only reach onHandleIntent when the Intent is
     * built by startService.
     */
    private static final String RETAILER_ID_KEY = "retailerId";
    private static final String NAME_KEY = "name";
    private static final String ADDRESS_KEY = "address";
    private static final String EMAIL_KEY = "email";
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String PRODUCT_NAME_KEY = "productName";
    private static final String AMOUNT_KEY = "amount";
    private static final String PRICE_KEY = "price";

    /**
     * C'Tor. Make sure to set this service up in the Android Manifest.
     */
    public SendOrderFormService() {
        super("SendOrderFormService");
    }

    /**
     * Sends the order form to the QLPoint API with the values from the Intent extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        ServerResponseListener listener = new ServerResponseListener() {
            @Override
            public void onResponse(ServerResponse response) {
                // The response status is not checked here; only the JSON body decides the outcome.
                try {
                    JSONObject json = new JSONObject(response.getMessage());
                    boolean result = json.getBoolean(successKey);
                    if(result)
                        publishSuccess();
                    else
                        publishFailure();
                } catch (JSONException e) {
                    // A body that is not a JSON object, or has no boolean "success" field, is
                    // reported as a failure rather than thrown.
                    publishFailure();
                }
            }
        };

        String token = PreferenceUtilities.getToken(getApplicationContext());
        // getStringExtra returns null for a missing key, and such nulls are passed on unchanged to
        // sendOrderForm.
        String retailerId = intent.getStringExtra(RETAILER_ID_KEY);
        String name = intent.getStringExtra(NAME_KEY);
        String address = intent.getStringExtra(ADDRESS_KEY);
        String email = intent.getStringExtra(EMAIL_KEY);
        String productId = intent.getStringExtra(PRODUCT_ID_KEY);
        String productName = intent.getStringExtra(PRODUCT_NAME_KEY);
        String amount = intent.getStringExtra(AMOUNT_KEY);
        String price = intent.getStringExtra(PRICE_KEY);

        // The result is delivered only through the listener, which sends the broadcast.
        ComUtilities.sendOrderForm(token, retailerId, name, address, email, productId, productName, amount, price, listener);
    }

    /**
     * Sends a failure broadcast to the BroadcastReceiver.
     */
    private void publishFailure() {
        Intent intent = new Intent(NOTIFICATION);

        Bundle extras = new Bundle();
        // The broadcast carries no message, so a receiver can only tell success from failure by
        // this flag.
        extras.putBoolean(RESULT_KEY, false);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Sends a success broadcast to the BroadcastReceiver
     */
    private void publishSuccess() {
        Intent intent = new Intent(NOTIFICATION);

        Bundle extras = new Bundle();
        extras.putBoolean(RESULT_KEY, true);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Packs the extras in a bundle and starts the Service
     */
    public static void startService(Context context,
                                    String retailerId,
                                    String name,
                                    String address,
                                    String email,
                                    String prodId,
                                    String prodName,
                                    String amount,
                                    String price) {

        // Amount and price travel as strings, so the caller must format them before starting the
        // service.
        Intent intent = new Intent(context, SendOrderFormService.class);
        intent.putExtra(RETAILER_ID_KEY, retailerId);
        intent.putExtra(NAME_KEY, name);
        intent.putExtra(ADDRESS_KEY, address);
        intent.putExtra(EMAIL_KEY, email);
        intent.putExtra(PRODUCT_ID_KEY, prodId);
        intent.putExtra(PRODUCT_NAME_KEY, prodName);
        intent.putExtra(AMOUNT_KEY, amount);
        intent.putExtra(PRICE_KEY, price);
        context.startService(intent);
    }
}
