/*
 * Fetches a card's point balance from the server in the background and reports the outcome as a
 * local broadcast. startService packs the card id and retailer id into an Intent. onHandleIntent
 * checks them on the IntentService worker thread and passes them to ComUtilities.getPoints, whose
 * listener forwards the response to readResponse. Each branch of readResponse ends in one
 * publishFailure or publishSuccess call, and both echo the two ids so receivers can match a result
 * to its request.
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
import com.jalvafen.android.utility.PreferenceUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPointsService extends IntentService {

	/**
	 * Intent action of every result broadcast from this service; receivers register for it with
	 * LocalBroadcastManager.
	 */
	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.getpointsservice";
	public static final String RESULT_KEY = "reskey";
	/**
	 * On failure this key holds a String message, but on success a double point value, so
	 * receivers must read RESULT_KEY first.
	 */
	public static final String MESSAGE_KEY = "mesKey";

	public static final String CARD_ID_KEY = "cardIdKey";
	public static final String RETAILER_ID_KEY = "retailerId";

	private final static String successKey = "success";
	private final static String pointsKey = "points";
	private final static String errorMessageKey = "message";

	public GetPointsService() {
		super(GetPointsService.class.getSimpleName());
	}

	protected void onHandleIntent(Intent intent) {
		String cardId = null;
		// Integer.MIN_VALUE marks a missing retailer id. It is also the getInt default below, so
		// an Intent without that extra ends in the no_retailer_id failure.
		int retailerId = Integer.MIN_VALUE;

		if (intent != null) {
			Bundle extra = intent.getExtras();

			if (extra != null) {
				cardId = extra.getString(CARD_ID_KEY, null);
				retailerId = extra.getInt(RETAILER_ID_KEY, Integer.MIN_VALUE);
			}
		}

		// An empty card id counts as missing. The card check runs first, so an Intent lacking both
		// ids reports only no_card_id.
		if (cardId == null || cardId.isEmpty())
			publishFailure(getString(R.string.no_card_id), cardId, retailerId);
		else if (retailerId == Integer.MIN_VALUE)
			publishFailure(getString(R.string.no_retailer_id), cardId,
					retailerId);
		else {
			final String id = cardId;
			final int retId = retailerId;

			ComUtilities.getPoints(PreferenceUtilities
					.getToken(getApplicationContext()), retailerId, cardId,
					new ServerResponseListener() {
						public void onResponse(ServerResponse sr) {
							readResponse(id, retId, sr);
						}
					});
		}
	}

	private void readResponse(String cardId, int retailerId,
			ServerResponse serverResponse) {
		// The error body is first read as JSON with a message field. If it is not JSON or lacks
		// that field, the JSONException falls back to the status message.
		if (!DataUtilities.isOk(serverResponse)) {
			try {
				publishFailure(
						(new JSONObject(serverResponse.getMessage()))
								.getString(errorMessageKey), cardId, retailerId);
			} catch (JSONException e) {
				publishFailure(serverResponse.getStatusMessage(), cardId,
						retailerId);
			}
		} else {
			try {
				JSONObject json = new JSONObject(serverResponse.getMessage());

				// A readable reply with success false becomes the internal server error. A missing
				// success or points field throws and becomes the parsing error.
				if (json.getBoolean(successKey))
					publishSuccess(json.getDouble(pointsKey), cardId, retailerId);
				else
					publishFailure(getString(R.string.error_internal_server),
							cardId, retailerId);
			} catch (JSONException e) {
				publishFailure(getString(R.string.error_parsing), cardId,
						retailerId);
			}
		}
	}

	private void publishFailure(String response, String cardId, int retailerId) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, false);
		bundle.putString(MESSAGE_KEY, response);
		bundle.putString(CARD_ID_KEY, cardId);
		bundle.putInt(RETAILER_ID_KEY, retailerId);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	private void publishSuccess(double points, String cardId, int retailerId) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, true);
		bundle.putDouble(MESSAGE_KEY, points);
		bundle.putString(CARD_ID_KEY, cardId);
		bundle.putInt(RETAILER_ID_KEY, retailerId);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * Example: startService(con, "A1", 7) queues an Intent that onHandleIntent reads back as
	 * cardId "A1" and retailerId 7.
	 */
	public static void startService(Context con, String cardId, int retailerId) {
		Intent intent = new Intent(con, GetPointsService.class);
		intent.putExtra(CARD_ID_KEY, cardId);
		intent.putExtra(RETAILER_ID_KEY, retailerId);
		con.startService(intent);
	}
}
