/*
 * Fetches product categories from the server on an IntentService worker thread and reports the
 * outcome as a local broadcast. Callers go through startCategoriesService, which can add two
 * intent extras: parent ids joined into one comma-separated string, and a retailer id.
 * onHandleIntent reads these extras back, adds the stored token and passes a listener to
 * ComUtilities.getCategories. That listener routes the reply into readResponse, which sends either
 * a success broadcast carrying a Bundle of categories or a failure broadcast carrying a message,
 * both under the NOTIFICATION action.
 */
package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCategoriesService extends IntentService {

    /**
     * Action of every broadcast this service sends, so receivers register for it with
     * LocalBroadcastManager.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.getcategoriesservice";

    /**
     * RESULT_KEY holds true or false. MESSAGE_KEY then holds a Bundle of categories on success, or
     * a String message on failure, so a receiver must read RESULT_KEY first.
     */
    public static final String RESULT_KEY = "reskey";
    public static final String MESSAGE_KEY = "mesKey";

    /**
     * Field names looked up in the server's JSON reply, not intent extras.
     */
    private static final String errorMessageKey = "message";
    private static final String successKey = "success";
    private static final String categoriesKey = "categories";

    /**
     * Intent extra keys, written by startCategoriesService and read back in onHandleIntent.
     */
    public static final String PARENT_ID_KEY = "parentIdKey";
    public static final String RETAILER_ID_KEY = "retailerIdKey";

    public GetCategoriesService() {
        super("GetCategoriesService");
    }

    public static void startCategoriesService(Context context) {
        startCategoriesService(context, null, null);
    }

    public static void startCategoriesService(Context context, String retailerId) {
        startCategoriesService(context, null, retailerId);
    }

    public static void startCategoriesService(Context context, ArrayList<Integer> parentIds) {
        startCategoriesService(context, parentIds, null);
    }

    /**
     * Every overload ends here, with null standing for "not given". For example, parentIds [3, 7,
     * 12] becomes "3,7,12". An empty list becomes "", which is still sent as an extra. A null list
     * leaves the extra out, so onHandleIntent passes null for parent ids.
     */
    public static void startCategoriesService(Context context, ArrayList<Integer> parentIds, String retailerId) {
        Intent service = new Intent(context, GetCategoriesService.class);

        String idsValue = null;
        if (parentIds != null) {
            idsValue = "";
            for (int i = 0; i < parentIds.size(); i++) {
                idsValue += parentIds.get(i).toString();
                if (i < parentIds.size() - 1) {
                    idsValue += ",";
                }
            }
        }

        if (idsValue != null) {
            service.putExtra(PARENT_ID_KEY, idsValue);
        }
        if (retailerId != null) {
            service.putExtra(RETAILER_ID_KEY, retailerId);
        }
        context.startService(service);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String parentIds = null;
        String retailerId = null;

        // Each extra is read only when its key is present, so a missing intent, missing extras or
        // an absent key all leave the value null for getCategories.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(PARENT_ID_KEY)) {
            parentIds = intent.getExtras().getString(PARENT_ID_KEY);
        }
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(RETAILER_ID_KEY)) {
            retailerId = intent.getExtras().getString(RETAILER_ID_KEY);
        }

        // readResponse is reached only through this listener, once getCategories delivers a reply.
        ServerResponseListener responseListener = new ServerResponseListener() {
            @Override
            public void onResponse(ServerResponse response) {
                readResponse(response);
            }
        };
        String token = PreferenceUtilities.getToken(getApplicationContext());
        ComUtilities.getCategories(token, parentIds, retailerId, responseListener);
    }

    private void readResponse(ServerResponse response) {
        // For a response that is not OK, the body is parsed as JSON for its "message" field. If
        // the body is not JSON or lacks that field, the JSONException falls back to the HTTP
        // status message.
        if (!DataUtilities.isOk(response)) {
            try {
                publishFailure(new JSONObject(response.getMessage()).getString(errorMessageKey));
            } catch (JSONException exception) {
                publishFailure(response.getStatusMessage());
            }
        } else {
            try {
                JSONObject obj = new JSONObject(response.getMessage());
                // An OK reply can still report success false, which becomes the
                // internal-server-error string. A malformed body or an unparsable category field
                // becomes the parsing-error string.
                if (obj.getBoolean(successKey)) {
                    publishSuccess(Category.getCategoryFromJSON(obj.getJSONArray(categoriesKey)));
                } else {
                    publishFailure(getString(R.string.error_internal_server));
                }
            } catch (JSONException | ParseException exception) {
                publishFailure(getString(R.string.error_parsing));
            }
        }
    }

    /**
     * Serializes the parsed categories into a fresh Bundle through Category.addCategoriesToBundle,
     * then hands it to the Bundle overload that broadcasts it.
     */
    private void publishSuccess(Category[] categories) {
        Bundle categoriesBundle = new Bundle();
        Category.addCategoriesToBundle(categories, categoriesBundle);
        publishSuccess(categoriesBundle);
    }

    private void publishSuccess(Bundle categoriesBundle) {
        Intent i = new Intent(NOTIFICATION);
        Bundle extras = new Bundle();
        extras.putBoolean(RESULT_KEY, true);
        extras.putBundle(MESSAGE_KEY, categoriesBundle);
        i.putExtras(extras);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Sets no category data, only the flag false and the text under MESSAGE_KEY.
     */
    private void publishFailure(String message) {
        Intent i = new Intent(NOTIFICATION);
        Bundle b = new Bundle();
        b.putBoolean(RESULT_KEY, false);
        b.putString(MESSAGE_KEY, message);
        i.putExtras(b);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

}
