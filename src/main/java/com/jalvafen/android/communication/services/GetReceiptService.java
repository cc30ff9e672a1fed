/*
 * Loads one receipt by id from the server in the background and broadcasts the result locally
 * under NOTIFICATION. startService stores the id in an Intent. onHandleIntent validates it and
 * calls ComUtilities.getReceipt with the stored token, and the listener hands the reply to
 * readResponse. readResponse builds a Receipt on success, or picks an error message, and publishes
 * exactly one broadcast that carries the receipt id.
 */
package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Receipt;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReceiptService extends IntentService {

	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.getreceiptservice";
	public static final String RESULT_KEY = "reskey";
	public static final String MESSAGE_KEY = "mesKey";

	public static final String RECEIPT_ID_KEY = "receiptIdKey";

	private final static String successKey = "success";
	private final static String errorMessageKey = "message";

	public GetReceiptService() {
		super(GetReceiptService.class.getSimpleName());
	}

	protected void onHandleIntent(Intent intent) {
		// Integer.MIN_VALUE is the sentinel for a missing id. getInt returns it when the extra is
		// absent, and the check below then publishes a failure carrying that sentinel as the id.
		int receiptId = Integer.MIN_VALUE;

		if (intent != null) {
			Bundle extra = intent.getExtras();

			if (extra != null) {
				receiptId = extra.getInt(RECEIPT_ID_KEY, Integer.MIN_VALUE);
			}
		}

		if (receiptId == Integer.MIN_VALUE)
			publishFailure(getString(R.string.no_offer_id), receiptId);
		else {
			final int id = receiptId;

			ComUtilities.getReceipt(
					PreferenceUtilities.getToken(getApplicationContext()),
					receiptId, new ServerResponseListener() {
						public void onResponse(ServerResponse sr) {
							readResponse(id, sr);
						}
					});
		}
	}

	private void readResponse(int receiptId, ServerResponse serverResponse) {
		// The server's own message field is preferred. A body that cannot be parsed, or that lacks
		// the field, falls back to the response's status message.
		if (!DataUtilities.isOk(serverResponse)) {
			try {
				publishFailure(
						(new JSONObject(serverResponse.getMessage()))
								.getString(errorMessageKey), receiptId);
			} catch (JSONException e) {
				publishFailure(serverResponse.getStatusMessage(), receiptId);
			}
		} else {
			try {
				JSONObject json = new JSONObject(serverResponse.getMessage());

				if (json.getBoolean(successKey)) {
					// The whole reply object, not a nested field, is given to Receipt. Its
					// ParseException and any JSONException both become the same parsing error.
					publishSuccess(new Receipt(json), receiptId);
				} else
					publishFailure(getString(R.string.error_internal_server),
							receiptId);
			} catch (JSONException e) {
				publishFailure(getString(R.string.error_parsing), receiptId);
			} catch (ParseException e) {
				publishFailure(getString(R.string.error_parsing), receiptId);
			}
		}
	}

	private void publishFailure(String response, int receiptId) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, false);
		bundle.putString(MESSAGE_KEY, response);
		bundle.putInt(RECEIPT_ID_KEY, receiptId);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * On success MESSAGE_KEY holds a nested Bundle filled by Receipt.addToBundle, while on failure
	 * it holds a String.
	 */
	private void publishSuccess(Receipt response, int receiptId) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, true);
		bundle.putInt(RECEIPT_ID_KEY, receiptId);
		Bundle rbund = new Bundle();
		response.addToBundle(rbund);
		bundle.putBundle(MESSAGE_KEY, rbund);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * The id travels as an int extra under RECEIPT_ID_KEY, the same key onHandleIntent reads and
	 * both publish methods echo back.
	 */
	public static void startService(Context con, int receiptId) {
		Intent intent = new Intent(con, GetReceiptService.class);
		intent.putExtra(RECEIPT_ID_KEY, receiptId);
		con.startService(intent);
	}
}
