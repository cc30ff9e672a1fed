/*
 * Sends the consumer's address, city, postal code and phone to the server on the IntentService
 * worker thread, then reports the outcome as a local broadcast on NOTIFICATION. startService packs
 * the four fields into an intent, and onHandleIntent passes them with the stored token to
 * ComUtilities.editProfile. The listener hands the reply to readResponse, which chooses between
 * publishSuccess and publishFailure. Receivers read RESULT_KEY first and, on failure, the text
 * under MESSAGE_KEY.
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

public class ConsumerEditService extends IntentService {

	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.consumereditservice";

	public static final String RESULT_KEY = "reskey";
	public static final String MESSAGE_KEY = "mesKey";

	public static final String ADDRESS_KEY = "address";
	public static final String CITY_KEY = "city";
	public static final String POSTAL_KEY = "postal";
	public static final String PHONE_KEY = "phone";

	private static final String successKey = "success",
			errorMessageKey = "message";

	public ConsumerEditService() {
		super("ConsumerEditService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String token = PreferenceUtilities.getToken(getApplicationContext());

		// A missing extra is sent as an empty string. An extra that is present but null stays
		// null, because containsKey is true for it.
		String address = "";
		String city = "";
		String postal = "";
		String phone = "";

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(ADDRESS_KEY))
					address = extras.getString(ADDRESS_KEY);
				if (extras.containsKey(CITY_KEY))
					city = extras.getString(CITY_KEY);
				if (extras.containsKey(POSTAL_KEY))
					postal = extras.getString(POSTAL_KEY);
				if (extras.containsKey(PHONE_KEY))
					phone = extras.getString(PHONE_KEY);
			}
		}

		// No field is validated, so the request goes out even when all four are empty.
		ServerResponseListener listener = new ServerResponseListener() {
			@Override
			public void onResponse(ServerResponse response) {
				readResponse(response);
			}
		};

		ComUtilities.editProfile(token, address, city, postal, phone, listener);
	}

	/**
	 * Reads the server response
	 * 
	 * @param response
	 */
	private void readResponse(ServerResponse response) {
		// On a rejected response, the reason is the body's "message" field, or the status message
		// if the body is not JSON or has no "message". On an accepted response, "success" true
		// leads to publishSuccess. False gives the internal-server text, and a body that cannot be
		// read gives the parsing text. For example, an accepted body {"success":false} broadcasts
		// RESULT_KEY false with the internal-server string.
		if (!DataUtilities.isOk(response)) {
			// Something went wrong
			try {
				JSONObject json = new JSONObject(response.getMessage());
				String errorMessage = json.getString(errorMessageKey);
				publishFailure(errorMessage);

			} catch (JSONException e) {
				String errorMessage = response.getStatusMessage();
				publishFailure(errorMessage);
			}

		} else {

			// Response is ok
			try {
				JSONObject json = new JSONObject(response.getMessage());

				boolean success = json.getBoolean(successKey);
				if (success) {
					publishSuccess();
				} else {
					String errorMessage = getString(R.string.error_internal_server);
					publishFailure(errorMessage);
				}

			} catch (JSONException e) {
				String errorMessage = getString(R.string.error_parsing);
				publishFailure(errorMessage);
			}
		}
	}

	/**
	 * Publishes a failure to indicate that something went wrong
	 * 
	 * @param reason
	 *            Error message
	 */
	private void publishFailure(String reason) {

		Intent intent = new Intent(NOTIFICATION);
		Bundle extras = new Bundle();

		extras.putBoolean(RESULT_KEY, false);
		extras.putString(MESSAGE_KEY, reason);

		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/** Publishes the success response */
	private void publishSuccess() {

		// The success broadcast carries no MESSAGE_KEY, so receivers must check RESULT_KEY before
		// reading a message.
		Intent intent = new Intent(NOTIFICATION);
		Bundle extras = new Bundle();

		extras.putBoolean(RESULT_KEY, true);

		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Calls the service
	 * 
	 * @param context
	 *            Context from where it is being called
	 * @param address
	 *            Address in the consumer's profile
	 * @param city
	 *            City in the consumer's profile
	 * @param postal
	 *            PostalCode in the consumer's profile
	 * @param phone
	 *            Phone in the consumer's profile
	 */
	public static void startService(Context context, String address,
			String city, String postal, String phone) {
		// The keys match those read in onHandleIntent. A null argument is stored as a null extra
		// and reaches the server as null, not as an empty string.
		Intent intent = new Intent(context, ConsumerEditService.class);

		intent.putExtra(ADDRESS_KEY, address);
		intent.putExtra(CITY_KEY, city);
		intent.putExtra(POSTAL_KEY, postal);
		intent.putExtra(PHONE_KEY, phone);

		context.startService(intent);
	}
}
