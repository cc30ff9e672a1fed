/*
 * Loads one retailer by id from the server in a background IntentService and reports it through a
 * local broadcast. startService puts the id into an Intent. onHandleIntent rejects a missing id or
 * sends it, with the stored token, to ComUtilities.getRetailer. The listener passes the reply to
 * readResponse, which turns it into a Retailer or an error text. The result then goes out through
 * publishSuccess or publishFailure, and both attach the requested id under RETAILER_ID_KEY.
 */
package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRetailerService extends IntentService {

	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.getretailerservice";
	public static final String RESULT_KEY = "reskey";
	public static final String MESSAGE_KEY = "mesKey";

	public static final String RETAILER_ID_KEY = "retailerIdKey";

	private final static String successKey = "success";
	private final static String retailerKey = "retailer";
	private final static String errorMessageKey = "message";

	public GetRetailerService() {
		super(GetRetailerService.class.getSimpleName());
	}

	protected void onHandleIntent(Intent intent) {
		// Integer.MIN_VALUE stands for "no id given". Because it is the getInt default too, a null
		// Intent, null extras or an absent key all reach the no_retailer_id failure.
		int retailerId = Integer.MIN_VALUE;

		if (intent != null) {
			Bundle extra = intent.getExtras();

			if (extra != null) {
				retailerId = extra.getInt(RETAILER_ID_KEY, Integer.MIN_VALUE);
			}
		}

		if (retailerId == Integer.MIN_VALUE)
			publishFailure(getString(R.string.no_retailer_id), retailerId);
		else {
			// A final copy is needed so the anonymous listener can forward the id to readResponse.
			final int id = retailerId;

			ComUtilities.getRetailer(
					PreferenceUtilities.getToken(getApplicationContext()),
					retailerId, new ServerResponseListener() {
						public void onResponse(ServerResponse sr) {
							readResponse(id, sr);
						}
					});
		}
	}

	private void readResponse(int retailerId, ServerResponse serverResponse) {
		// For an error reply, the server's message field is used when the body is JSON. Otherwise
		// the JSONException branch uses the status message.
		if (!DataUtilities.isOk(serverResponse)) {
			try {
				publishFailure(
						(new JSONObject(serverResponse.getMessage()))
								.getString(errorMessageKey), retailerId);
			} catch (JSONException e) {
				publishFailure(serverResponse.getStatusMessage(), retailerId);
			}
		} else {
			try {
				JSONObject json = new JSONObject(serverResponse.getMessage());

				// Unlike the other lookups, the retailer data sits under a nested "retailer"
				// object. A reply with success true but no such object throws and is reported as a
				// parsing error.
				if (json.getBoolean(successKey))
					publishSuccess(
							new Retailer(json.getJSONObject(retailerKey)),
							retailerId);
				else
					publishFailure(getString(R.string.error_internal_server),
							retailerId);
			} catch (JSONException e) {
				publishFailure(getString(R.string.error_parsing), retailerId);
			}
		}
	}

	private void publishFailure(String response, int retailerId) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, false);
		bundle.putInt(RETAILER_ID_KEY, retailerId);
		bundle.putString(MESSAGE_KEY, response);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * Receivers find the retailer as a nested Bundle under MESSAGE_KEY, written by
	 * Retailer.addToBundle. Failures put a String under the same key.
	 */
	private void publishSuccess(Retailer response, int retailerId) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, true);
		bundle.putInt(RETAILER_ID_KEY, retailerId);
		Bundle rbund = new Bundle();
		response.addToBundle(rbund);
		bundle.putBundle(MESSAGE_KEY, rbund);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * RETAILER_ID_KEY here is "retailerIdKey", not the "retailerId" used by GetPointsService, so
	 * each service's extras must be read with its own constant.
	 */
	public static void startService(Context con, int retailerId) {
		Intent intent = new Intent(con, GetRetailerService.class);
		intent.putExtra(RETAILER_ID_KEY, retailerId);
		con.startService(intent);
	}
}
