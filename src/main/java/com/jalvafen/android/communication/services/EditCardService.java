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
 * Changes a stored card's number, favorite flag and note on the server. On success it also updates
 * the locally saved number, and every broadcast echoes all request values.
 */
public class EditCardService extends IntentService {

	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.editcardservice";

	public static final String RESULT_KEY = "reskey";
	public static final String MESSAGE_KEY = "mesKey";

	public static final String CARD_ID_KEY = "cardIdKey";
	public static final String NEW_CARD_ID_KEY = "newcardId";
	public static final String FAVORITE_KEY = "favorite";
	public static final String NOTE_KEY = "note";

	private static final String successKey = "success",
			errorMessageKey = "message";

	public EditCardService() {
		super("EditCardService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// -1 marks a missing card id. Absent strings default to "" and an absent favorite to
		// false.
		int cardIdTemp = -1;
		String newCardIdTemp = "";
		boolean favoriteTemp = false;
		String noteTemp = "";

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(CARD_ID_KEY)){
					cardIdTemp = extras.getInt(CARD_ID_KEY);
				}
					
				if (extras.containsKey(NEW_CARD_ID_KEY)){
					// A key present with a null value yields null, which is why the check below
					// tests for null as well as empty.
					newCardIdTemp = extras.getString(NEW_CARD_ID_KEY);
				}
				
				if (extras.containsKey(FAVORITE_KEY)){
					favoriteTemp = extras.getBoolean(FAVORITE_KEY);
				}

				if (extras.containsKey(NOTE_KEY)){
					noteTemp = extras.getString(NOTE_KEY);
				}
			}
		}
		
		final int cardId = cardIdTemp;
		final String newCardId = newCardIdTemp;
		final boolean favorite = favoriteTemp;
		final String note = noteTemp;
		
		// A missing card id and a missing new number publish the same no_card_id message;
		// receivers can tell them apart only by the echoed values.
		if(cardId == -1){
			publishFailure(getString(R.string.no_card_id),cardId, newCardId,favorite, note);
		}else if(newCardId == null || newCardId.isEmpty()){
			publishFailure(getString(R.string.no_card_id),cardId, newCardId,favorite, note);
		}else{
			ServerResponseListener listener = new ServerResponseListener() {
				@Override
				public void onResponse(ServerResponse response) {
					readResponse(cardId, newCardId,favorite, note,response);
				}
			};
			
			ComUtilities.editCard(PreferenceUtilities.getToken(getApplicationContext()), 
					cardId, newCardId, favorite, note, listener);
		}
	}

	/**
	 * Reads the server response
	 * 
	 * @param cardId Card Id (ours, not jalvafen)
	 * @param newCardId New card Id (jalvafen number)
	 * @param favorite New favorite
	 * @param note	New note
	 * @param response
	 */
	private void readResponse(int cardId, String newCardId, boolean favorite, 
			String note, ServerResponse response){
		if (!DataUtilities.isOk(response)) {
			// Something went wrong
			try {
				// Prefers the server's "message" field, falling back to the HTTP status message
				// when the body is not JSON or lacks it.
				JSONObject json = new JSONObject(response.getMessage());
				String errorMessage = json.getString(errorMessageKey);
				publishFailure(errorMessage, cardId, newCardId,favorite, note);

			} catch (JSONException e) {
				String errorMessage = response.getStatusMessage();
				publishFailure(errorMessage, cardId, newCardId,favorite, note);
			}

		} else {

			// Response is ok
			try {
				JSONObject json = new JSONObject(response.getMessage());

				boolean success = json.getBoolean(successKey);
				if (success) {
					// The local copy is updated only after the server reports success, so a failed
					// edit leaves the stored number unchanged.
					publishSuccess(cardId, newCardId,favorite, note);
				} else {
					String errorMessage = getString(R.string.error_internal_server);
					publishFailure(errorMessage, cardId, newCardId,favorite, note);
				}

			} catch (JSONException e) {
				String errorMessage = getString(R.string.error_parsing);
				publishFailure(errorMessage, cardId, newCardId,favorite, note);
			}
		}
	}

	
	/**
	 * Publishes a failure to indicate that something went wrong
	 * 
	 * @param reason
	 *            Error message
	 * @param cardId Card Id (ours, not jalvafen)
	 * @param newCardId New card Id (jalvafen number)
	 * @param favorite New favorite
	 * @param note	New note
	 */
	private void publishFailure(String reason, int cardId, String newCardId, boolean favorite, String note) {

		Intent intent = new Intent(NOTIFICATION);
		Bundle extras = new Bundle();

		extras.putBoolean(RESULT_KEY, false);
		extras.putString(MESSAGE_KEY, reason);
		extras.putInt(CARD_ID_KEY, cardId);
		extras.putString(NEW_CARD_ID_KEY, newCardId);
		extras.putBoolean(FAVORITE_KEY, favorite);
		extras.putString(NOTE_KEY, note);

		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Publishes the success response
	 * 
	 * @param cardId Card Id (ours, not jalvafen)
	 * @param newCardId New card Id (jalvafen number)
	 * @param favorite New favorite
	 * @param note	New note
	 */
	private void publishSuccess(int cardId, String newCardId, boolean favorite, String note) {
		
		// Edit the nql or jalvafen number
		PreferenceUtilities.editCardNQ(getApplicationContext(),cardId,newCardId);
		
		// editCardNQ has already stored the new number by the time receivers hear of success.
		Intent intent = new Intent(NOTIFICATION);
		Bundle extras = new Bundle();

		// Success omits MESSAGE_KEY; only failures carry a message.
		extras.putBoolean(RESULT_KEY, true);
		extras.putInt(CARD_ID_KEY, cardId);
		extras.putString(NEW_CARD_ID_KEY, newCardId);
		extras.putBoolean(FAVORITE_KEY, favorite);
		extras.putString(NOTE_KEY, note);

		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Calls the service
	 * 
	 * @param context
	 *            Context from where it is being called
	 * @param cardId Card Id (ours, not jalvafen)
	 * @param newCardId New card Id (jalvafen number)
	 * @param favorite New favorite
	 * @param note	New note
	 */
	public static void startService(Context context, int cardId, String newCardId, 
			boolean favorite, String note) {
		Intent intent = new Intent(context, EditCardService.class);

		intent.putExtra(CARD_ID_KEY, cardId);
		intent.putExtra(NEW_CARD_ID_KEY, newCardId);
		intent.putExtra(FAVORITE_KEY, favorite);
		intent.putExtra(NOTE_KEY, note);

		context.startService(intent);
	}
}
