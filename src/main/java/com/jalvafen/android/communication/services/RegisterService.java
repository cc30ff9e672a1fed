package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.GCMUtilities;
import com.jalvafen.android.utility.KeenUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService for registering a consumer.
 */
public class RegisterService extends IntentService {
    /**
     * Action for this service's local broadcasts. On success, MESSAGE_KEY carries the new consumer
     * id as an int; on failure it carries a String.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.registerservice";
    public static final String RESULT_KEY = "reskey";
    public static final String MESSAGE_KEY = "mesKey";

    private static final String successKey = "success";
    private static final String idKey = "id";
    private static final String errorMessageKey = "message";

    public RegisterService() {
        super("RegisterService");
    }

    /**
     * Checks whether or not an Intent is filled with parameters and contacts the QLPoint server on
     * a separate working thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or no extras leaves consumer null, which is reported as no_consumer.
        Bundle extras = intent == null ? null : intent.getExtras();
        Consumer consumer = null;

        if(extras != null)
            consumer = new Consumer(extras);

        // Checked in this fixed order; only the first missing field is reported. Id, gender, date
        // of birth, size and Facebook token are not required.
        if(consumer == null)
            publishFailure(getString(R.string.no_consumer)      /* No consumer is available */);
        else if(consumer.getEmail() == null)
            publishFailure(getString(R.string.no_email)      /* No email is available */);
        else if(consumer.getPassword() == null)
            publishFailure(getString(R.string.no_password)      /* No password is available */);
        else if(consumer.getName() == null)
            publishFailure(getString(R.string.no_name)      /* No name is available */);
        else if(consumer.getAddress() == null)
            publishFailure(getString(R.string.no_address)      /* No address is available */);
        else if(consumer.getPostal() == null)
            publishFailure(getString(R.string.no_postal)      /* No postal is available */);
        else if(consumer.getCity() == null)
            publishFailure(getString(R.string.no_city)      /* No city is available */);
        else if(consumer.getPhonenr() == null)
            publishFailure(getString(R.string.no_phonenr)      /* No phonenr is available */);
        else if(consumer.getImageUrl() == null)
            publishFailure(getString(R.string.no_image_url)     /* No image url is available */);
        else {
            // A stored registration id is reused. GCM registration runs only when it is null or
            // empty.
            String registrationId = GCMUtilities.getRegistrationId(getApplicationContext());

            if(registrationId != null && !registrationId.isEmpty())
                sendRequest(consumer, registrationId);
            else {
                // Returns a Bundle where "resultKey" tells success. "messageKey" holds the
                // registration id on success and the error text on failure. This blocking call
                // runs on the IntentService worker thread.
                Bundle gcmBundle = GCMUtilities.register(getApplicationContext());

                if(gcmBundle.getBoolean("resultKey", false)) {
                    String gcmRegistrationId = gcmBundle.getString("messageKey");
                    sendRequest(consumer, gcmRegistrationId);
                } else
                    publishFailure(gcmBundle.getString("messageKey"));
            }
        }
    }

    /**
     * Sends the consumer data to the ComUtilities object with a GCM registration id.
     *
     * @param consumer  Consumer object containing the consumer data.
     * @param gcmRegistrationId GCM registration id that can be used by the server for push messages.
     */
    private void sendRequest(Consumer consumer, String gcmRegistrationId) {
        // A consumer counts as a Facebook user whenever a Facebook token is present.
        boolean isFacebookUser = !consumer.getFacebookToken().isEmpty();
        // Logged before the request is sent, so the event is recorded whatever the server answers.
        KeenUtilities.registration(getApplicationContext(), consumer, isFacebookUser);

        // Same data as the incoming consumer plus the GCM registration id. The two arguments
        // before the Facebook token are passed as null.
        Consumer newConsumer = new Consumer(consumer.getId(),
                consumer.getName(), consumer.getEmail(),
                consumer.getPassword(), consumer.getAddress(),
                consumer.getPostal(), consumer.getCity(),
                consumer.getPhonenr(), consumer.getGender(),
                consumer.getDateOfBirth(), consumer.getSize(),
                consumer.getImageUrl(), gcmRegistrationId,
                null, null,
                consumer.getFacebookToken());

        ComUtilities.register(newConsumer, new ServerResponseListener() {
            @Override
            public void onResponse(ServerResponse response) {
                readResponse(response);
            }
        }); // Send request, check for response and notify listener
    }

    /**
     * Checks whether or not the ServerResponse is ok and parses the response data that it contains.
     * Publishes the consumer id if the JSON message reports success. Otherwise publishes
     * failure broadcast to listener.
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
                boolean result = json.getBoolean(successKey);
                if(result) {
                    // "id" is required on success. If it is absent, the JSONException reports
                    // error_parsing even though the server reported success.
                    int id = json.getInt(idKey);
                    publishSuccess(id);
                } else {
                    publishFailure(getString(R.string.error_internal_server));
                }
            } catch (JSONException e) {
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
     * Publishes success message to listener that contains the id of the registered consumer.
     *
     * @param consumerId   Consumer id that needs to be published.
     */
    private void publishSuccess(int consumerId) {
        Intent intent = new Intent(NOTIFICATION);

        Bundle extras = new Bundle();
        extras.putBoolean(RESULT_KEY, true);
        // MESSAGE_KEY is an int here but a String in publishFailure, so receivers must check
        // RESULT_KEY before choosing getInt or getString.
        extras.putInt(MESSAGE_KEY, consumerId);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Static method that will start the IntentService with specified parameters.
     *
     * @param context   Context that uses the IntentService.
     * @param consumer  Consumer containing the consumer data.
     */
    public static void startService(Context context, Consumer consumer) {
        Intent intent = new Intent(context, RegisterService.class);
        Bundle extras = new Bundle();
        // Consumer data travels as bundle entries that the Consumer(Bundle) constructor reads back
        // in onHandleIntent.
        consumer.addToBundle(extras);
        intent.putExtras(extras);
        context.startService(intent);
    }
}
