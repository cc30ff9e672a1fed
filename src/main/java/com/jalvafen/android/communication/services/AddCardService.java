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
 * Adds a card on the server and reports the outcome as a local broadcast on NOTIFICATION. The
 * broadcast echoes the card id, retailer id and jalvafen flag, so receivers can match each reply to
 * the request that caused it.
 */
public class AddCardService extends IntentService {

	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.addcardservice";

	public static final String RESULT_KEY = "reskey";
	public static final String MESSAGE_KEY = "mesKey";

	public static final String CARD_ID_KEY = "cardIdKey";
	public static final String RETAILER_ID_KEY = "retailerId";
	public static final String IS_JALVAFEN_KEY = "isJalvafenKey";

	private static final String successKey = "success",
			errorMessageKey = "message", idKey = "id";

	public AddCardService() {
		super("AddCardService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String cardIdTemp = null;
		// Integer.MIN_VALUE marks a missing retailer id, so a caller passing that exact value is
		// rejected as if it had passed none.
		int retailerIdTemp = Integer.MIN_VALUE;
		boolean isJalvafenTemp = false;

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				cardIdTemp = extras.getString(CARD_ID_KEY);
				retailerIdTemp = extras.getInt(RETAILER_ID_KEY,
						Integer.MIN_VALUE);
				// A missing flag reads as false, the NQL case.
				isJalvafenTemp = extras.getBoolean(IS_JALVAFEN_KEY);
			}
		}

		// Failures still echo whatever input was read, so the broadcast may carry a null cardId or
		// a retailerId of Integer.MIN_VALUE.
		if (cardIdTemp == null) {
			publishFailure(getString(R.string.no_card_id), cardIdTemp,
					retailerIdTemp, isJalvafenTemp);

		} else if (retailerIdTemp == Integer.MIN_VALUE) {
			publishFailure(getString(R.string.no_retailer_id), cardIdTemp,
					retailerIdTemp, isJalvafenTemp);
		} else {

			// The anonymous listener can only capture effectively final locals, hence these
			// copies.
			final boolean isJalvafen = isJalvafenTemp;
			final String cardId = cardIdTemp;
			final int retailerId = retailerIdTemp;

			ServerResponseListener listener = new ServerResponseListener() {
				@Override
				public void onResponse(ServerResponse response) {

					readResponse(cardId, retailerId, isJalvafen, response);
				}
			};

			String token = PreferenceUtilities.getToken(getApplicationContext());
			ComUtilities.addCard(token, retailerId, cardId, listener);
		}
	}

	/**
	 * Reads the server response
	 * 
	 * @param cardId
	 *            Card of the NQL or jalvafen number
	 * @param isJalvafen
	 *            True if jalvafen, false if it is NQL
	 * @param response
	 */
	private void readResponse(String cardId, int retailerId, boolean isJalvafen,
			ServerResponse response) {
		// On an error status the server's "message" field is preferred. A body that is not JSON,
		// or lacks that field, falls back to the HTTP status message.
		if (!DataUtilities.isOk(response)) {
			// Something went wrong
			try {
				JSONObject json = new JSONObject(response.getMessage());
				String errorMessage = json.getString(errorMessageKey);
				publishFailure(errorMessage, cardId, retailerId, isJalvafen);

			} catch (JSONException e) {
				String errorMessage = response.getStatusMessage();
				publishFailure(errorMessage, cardId, retailerId, isJalvafen);
			}

		} else {

			// Response is ok
			try {
				JSONObject json = new JSONObject(response.getMessage());

				// An ok status alone is not success. The body must carry success true and an
				// integer "id"; otherwise a generic internal or parsing error is published.
				boolean success = json.getBoolean(successKey);
				if (success) {
					int addedCardId = json.getInt(idKey);
					publishSuccess(addedCardId, cardId, retailerId, isJalvafen);
				} else {
					String errorMessage = getString(R.string.error_internal_server);
					publishFailure(errorMessage, cardId, retailerId, isJalvafen);
				}

			} catch (JSONException e) {
				String errorMessage = getString(R.string.error_parsing);
				publishFailure(errorMessage, cardId, retailerId, isJalvafen);
			}
		}
	}

	
	/**
	 * Publishes a failure to indicate that something went wrong
	 * 
	 * @param reason
	 *            Error message
	 * @param cardId
	 *            Card of the NQL or jalvafen number
	 * @param isJalvafen
	 *            True if jalvafen, false if it is NQL
	 */
	private void publishFailure(String reason, String cardId, int retailerId,
			boolean isJalvafen) {

		Intent intent = new Intent(NOTIFICATION);
		Bundle extras = new Bundle();

		extras.putBoolean(RESULT_KEY, false);
		extras.putString(MESSAGE_KEY, reason);

		extras.putString(CARD_ID_KEY, cardId);
		extras.putBoolean(IS_JALVAFEN_KEY, isJalvafen);
		extras.putInt(RETAILER_ID_KEY, retailerId);

		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Publishes the success response
	 * 
	 * @param id
	 *            Id of the added card
	 * @param cardId
	 *            Card of the NQL or jalvafen number
	 * @param isJalvafen
	 *            True if jalvafen, false if it is NQL
	 */
	private void publishSuccess(int id, String cardId, int retailerId,
			boolean isJalvafen) {

		Intent intent = new Intent(NOTIFICATION);
		Bundle extras = new Bundle();

		extras.putBoolean(RESULT_KEY, true);
		// On success MESSAGE_KEY holds the int id of the new card, not a String as on failure, so
		// receivers must check RESULT_KEY before reading it.
		extras.putInt(MESSAGE_KEY, id);

		extras.putString(CARD_ID_KEY, cardId);
		extras.putInt(RETAILER_ID_KEY, retailerId);
		extras.putBoolean(IS_JALVAFEN_KEY, isJalvafen);

		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Calls the service
	 * 
	 * @param context
	 *            Context from where it is being called
	 * @param cardId
	 *            Card of the NQL or jalvafen number
	 * @param isJalvafen
	 *            True if jalvafen, false if it is NQL
	 * @param retailerId
	 *            Retailer id of the related retailer
	 */
	public static void startService(Context context, String cardId,
			int retailerId, boolean isJalvafen) {
		Intent intent = new Intent(context, AddCardService.class);

		intent.putExtra(CARD_ID_KEY, cardId);
		intent.putExtra(RETAILER_ID_KEY, retailerId);
		intent.putExtra(IS_JALVAFEN_KEY, isJalvafen);

		context.startService(intent);
	}
}
