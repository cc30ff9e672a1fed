/*
 * Fetches one voucher by id on an IntentService worker thread and delivers it either as a
 * notification or as an in-process broadcast. startService puts the id in an Intent.
 * onHandleIntent rejects a missing id and otherwise calls ComUtilities.getVoucher with the stored
 * user token. That call's listener passes the reply, together with the mVoucherId field, to
 * readResponseVoucher. readResponseVoucher turns errors into publishFailure broadcasts and a
 * parsed Voucher into publishSuccess, which asks getApp whether the app is in the background.
 */
package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.data.Voucher;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.main.App;
import com.jalvafen.android.notifications.VoucherNotification;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherNotificationService extends IntentService {

    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.vouchernotificationservice";
    public static final String RESULT_KEY = "reskey";
    public static final String MESSAGE_KEY = "mesKey";
    /**
     * Holds an int in requests and failure broadcasts.
     */
    public static final String VOUCHER_ID_KEY = "voucherId";

    private static final String successKey = "success";
    private static final String errorMessageKey = "message";
    private static final String voucherKey = "voucher";

    /**
     * Instance state set in onHandleIntent and read by the listener callback; -1 means no id.
     */
    private Voucher mVoucher = null;
    private int mVoucherId = -1;

    public VoucherNotificationService() {
        super("VoucherNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent i) {
        // -1 marks "no id": it results when the Intent, its extras or the key is absent, and when
        // the stored extra is not an int, since getInt then returns the default.
        int voucherId = -1;
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                if (b.containsKey(VOUCHER_ID_KEY)) {
                    voucherId = b.getInt(VOUCHER_ID_KEY, -1);
                }
            }
        }

        if (voucherId == -1) {
            // The failure broadcast then carries -1 as its id.
            publishFailure(getString(R.string.no_offer_id), voucherId);
        } else {
            mVoucherId = voucherId;
            // The listener reads the mVoucherId field, not the local, so it sees whatever the
            // field holds when the reply arrives.
            ComUtilities.getVoucher(PreferenceUtilities.getToken(getApplicationContext()), mVoucherId, new ServerResponseListener() {

                @Override
                public void onResponse(ServerResponse response) {
                    readResponseVoucher(mVoucherId, response);
                }
            });
        }
    }

    /**
     * A non-OK body is parsed as JSON for its "message" field, falling back to the status message.
     * An OK body must contain a "voucher" key, else the internal-server-error text is sent. Any
     * JSONException, including a "voucher" value that is not an object or one the Voucher
     * constructor rejects, yields the parsing-error text.
     */
    private void readResponseVoucher(int voucherId, ServerResponse response) {
        if (!DataUtilities.isOk(response)) {
            try {
                JSONObject error = new JSONObject(response.getMessage());
                publishFailure(error.getString(errorMessageKey), voucherId);
            } catch (JSONException e) {
                publishFailure(response.getStatusMessage(), voucherId);
            }
        } else {
            try {
                JSONObject body = new JSONObject(response.getMessage());
                if (body.has(voucherKey)) {
                    mVoucher = new Voucher(body.getJSONObject(voucherKey));
                    publishSuccess(mVoucher);
                } else {
                    //internal server error
                    publishFailure(getString(R.string.error_internal_server), voucherId);
                }
            } catch (JSONException e) {
                publishFailure(getString(R.string.error_parsing), voucherId);
            }
        }
    }

    /**
     * Failure broadcast: RESULT_KEY false, the int id and the message.
     */
    private void publishFailure(String mes, int voucherId) {
        Intent intent = new Intent(NOTIFICATION);
        Bundle b = new Bundle();
        b.putBoolean(RESULT_KEY, false);
        b.putInt(VOUCHER_ID_KEY, voucherId);
        b.putString(MESSAGE_KEY, mes);
        intent.putExtras(b);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On success, VOUCHER_ID_KEY holds a Bundle of the voucher's fields rather than an int, so
     * receivers must check RESULT_KEY before reading it. In the background case no broadcast is
     * sent at all. Nothing happens if the voucher is null or the application is not an App.
     */
    private void publishSuccess(Voucher voucher) {
        if (voucher != null) {
            App app = getApp();
            if (app != null) {
                if (app.isInBackground()) {
                    VoucherNotification.showStubNotification(this, voucher);
                } else {
                    Intent pushIntent = new Intent(NOTIFICATION);
                    Bundle voucherBundle = new Bundle();
                    voucher.addToBundle(voucherBundle);
                    Bundle b = new Bundle();
                    b.putBoolean(RESULT_KEY, true);
                    b.putBundle(VOUCHER_ID_KEY, voucherBundle);
                    pushIntent.putExtras(b);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(pushIntent);
                }
            }

        }
    }

    /**
     * Only queues the request; the fetch runs in onHandleIntent.
     */
    public static void startService(Context c, int voucherId) {
        Intent i = new Intent(c, VoucherNotificationService.class);
        i.putExtra(VoucherNotificationService.VOUCHER_ID_KEY, voucherId);
        c.startService(i);
    }

    /**
     * Returns the application context cast to App, or null when it is some other Application
     * class.
     */
    private App getApp() {
        App ret = null;
        if (getApplicationContext() instanceof App) {
            ret = (App) getApplicationContext();
        }
        return ret;
    }
}
