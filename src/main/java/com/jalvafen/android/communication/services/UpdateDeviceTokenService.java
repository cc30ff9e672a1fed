/*
 * Sends a device token to the server on an IntentService worker thread and reports the outcome to
 * listeners in the same process. startService packs both tokens into an Intent, and onHandleIntent
 * unpacks them and hands them to ComUtilities.updateDeviceToken. That call's listener passes the
 * reply to readResponse, which picks publishFailure or publishSuccess. Both broadcast on the
 * NOTIFICATION action through LocalBroadcastManager and echo the first token back. After starting
 * the update, onHandleIntent also calls GCMUtilities.register.
 */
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
import com.jalvafen.android.utility.GCMUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceTokenService extends IntentService {

    /**
     * Receivers must filter on this action, because the RESULT_KEY and MESSAGE_KEY values are the
     * same strings VoucherNotificationService uses.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.updatedevicetokenservice";
    public static final String RESULT_KEY = "reskey";
    public static final String MESSAGE_KEY = "mesKey";
    public static final String TOKEN_KEY = "tokenKey";
    public static final String DEVICE_TOKEN_KEY = "deviceTokenKey";

    private static final String successKey = "success";
    private static final String errorMessageKey = "message";
    private static final String tokenKey = "token";

    public UpdateDeviceTokenService() {
        super("UpdateDeviceTokenService");
    }

    @Override
    protected void onHandleIntent(Intent i) {
        // Both stay null when the Intent, its extras or either key is absent, and null is passed
        // on unchanged.
        String tempToken = null;
        String tempDeviceToken = null;
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                if (b.containsKey(TOKEN_KEY)) {
                    tempToken = b.getString(TOKEN_KEY);
                }
                if (b.containsKey(DEVICE_TOKEN_KEY)) {
                    tempDeviceToken = b.getString(DEVICE_TOKEN_KEY);
                }
            }
        }

        // Final copies are needed because the anonymous listener captures them, and the
        // temporaries above are reassigned.
        final String token = tempToken;
        final String deviceToken = tempDeviceToken;

        ComUtilities.updateDeviceToken(token, deviceToken, new ServerResponseListener() {

            @Override
            public void onResponse(ServerResponse response) {
                readResponse(token, response);
            }
        });

        GCMUtilities.register(getApplicationContext());

    }

    /**
     * A non-OK reply is parsed as JSON for its "message" field, and the HTTP status message is
     * used when the body is not JSON or has no such field. On an OK reply the "success" flag
     * decides. A body that is not JSON or lacks the flag gives the parsing-error string. Example:
     * OK with {"success":false} broadcasts the internal-server-error text.
     */
    private void readResponse(String token, ServerResponse response) {
        if (!DataUtilities.isOk(response)) {
            try {
                JSONObject error = new JSONObject(response.getMessage());
                publishFailure(error.getString(errorMessageKey), token);
            } catch (JSONException e) {
                publishFailure(response.getStatusMessage(), token);
            }
        } else {
            try {
                JSONObject body = new JSONObject(response.getMessage());
                if (body.getBoolean(successKey)) {
                    publishSuccess(token);
                } else {
                    //internal server error
                    publishFailure(getString(R.string.error_internal_server), token);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                publishFailure(getString(R.string.error_parsing), token);
            }
        }
    }

    /**
     * Failure broadcast: RESULT_KEY false, MESSAGE_KEY holding the chosen text, TOKEN_KEY holding
     * the token that was sent.
     */
    private void publishFailure(String mes, String token) {
        Intent intent = new Intent(NOTIFICATION);
        Bundle b = new Bundle();
        b.putBoolean(RESULT_KEY, false);
        b.putString(MESSAGE_KEY, mes);
        b.putString(TOKEN_KEY, token);
        intent.putExtras(b);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * No MESSAGE_KEY is added, so a receiver reading it from a success broadcast gets null.
     */
    private void publishSuccess(String token) {
        Intent intent = new Intent(NOTIFICATION);
        Bundle b = new Bundle();
        b.putBoolean(RESULT_KEY, true);
        b.putString(TOKEN_KEY, token);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Only queues the work, which runs later in onHandleIntent on the worker thread.
     */
    public static void startService(Context c, String token, String deviceToken) {
        Intent i = new Intent(c, UpdateDeviceTokenService.class);
        i.putExtra(TOKEN_KEY, token);
        i.putExtra(DEVICE_TOKEN_KEY, deviceToken);
        c.startService(i);
    }
}
