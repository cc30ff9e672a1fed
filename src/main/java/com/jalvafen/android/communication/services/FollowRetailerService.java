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
 * Follows or unfollows a retailer depending on a boolean extra, and broadcasts the outcome on
 * NOTIFICATION with the retailer id.
 */
public class FollowRetailerService extends IntentService {

	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.followretailerservice";

	public static final String RESULT_KEY = "reskey";
	public static final String MESSAGE_KEY = "mesKey";

	public static final String RETAILER_ID_KEY = "retailerIdKey";
	/**
	 * This key is private, so requests normally come from startFollowService or
	 * startUnfollowService, which always set it.
	 */
	private static final String typeKey = "typeKey";

	private static final String successKey = "success",
			errorMessageKey = "message";

	public FollowRetailerService() {
		super("FollowRetailerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Integer.MIN_VALUE marks a missing retailer id, so that exact value is rejected as
		// missing.
		int retailerIdTemp = Integer.MIN_VALUE;
		// Boxed so that a missing type stays null and can be told apart from false, which means
		// unfollow.
		Boolean followTemp = null;

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				retailerIdTemp = extras.getInt(RETAILER_ID_KEY,
						Integer.MIN_VALUE);
				if (extras.containsKey(typeKey)) {
					followTemp = extras.getBoolean(typeKey);
				}
			}
		}

		// A missing retailer id is reported with -1, not Integer.MIN_VALUE.
		if (retailerIdTemp == Integer.MIN_VALUE) {
			// There was no retailer id
			publishFailure(getString(R.string.no_retailer_id), -1);
		} else if (followTemp == null) {
			// There was no indication of the type of request
			publishFailure(getString(R.string.no_retailer_type), retailerIdTemp);
		} else {

			final int retailerId = retailerIdTemp;
			final boolean follow = followTemp;

			ServerResponseListener listener = new ServerResponseListener() {
				@Override
				public void onResponse(ServerResponse response) {
					readResponse(response, retailerId, follow);
				}
			};

			String token = PreferenceUtilities.getToken(getApplicationContext());
			// One listener serves both actions; follow is carried through so the success broadcast
			// tells which action was taken.
			if (follow) {
				ComUtilities.followRetailer(token, retailerId, listener);
			} else {
				ComUtilities.unfollowRetailer(token, retailerId, listener);
			}

		}
	}

	/**
	 * Reads the server response
	 * 
	 * @param response
	 */
	private void readResponse(ServerResponse response, int retailerId,
			boolean follow) {
		// Prefers the server's "message" field, falling back to the HTTP status message when the
		// body is not JSON or lacks it.
		if (!DataUtilities.isOk(response)) {
			// Something went wrong
			try {
				JSONObject json = new JSONObject(response.getMessage());
				String errorMessage = json.getString(errorMessageKey);
				publishFailure(errorMessage, retailerId);

			} catch (JSONException e) {
				String errorMessage = response.getStatusMessage();
				publishFailure(errorMessage, retailerId);
			}

		} else {

			// Response is ok
			try {
				JSONObject json = new JSONObject(response.getMessage());

				boolean success = json.getBoolean(successKey);
				if (success) {
					publishSuccess(retailerId, follow);
				} else {
					String errorMessage = getString(R.string.error_internal_server);
					publishFailure(errorMessage, retailerId);
				}

			} catch (JSONException e) {
				String errorMessage = getString(R.string.error_parsing);
				publishFailure(errorMessage, retailerId);
			}
		}
	}

	/**
	 * Publishes a failure to indicate that something went wrong
	 * 
	 * @param reason
	 *            Error message
	 * @param retailerId
	 *            Retailer identifier
	 */
	private void publishFailure(String reason, int retailerId) {

		Intent intent = new Intent(NOTIFICATION);
		Bundle extras = new Bundle();

		extras.putBoolean(RESULT_KEY, false);
		extras.putString(MESSAGE_KEY, reason);
		extras.putInt(RETAILER_ID_KEY, retailerId);

		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Publishes the success response
	 * 
	 * @param retailerId
	 *            Retailer identifier
	 * @param follow
	 *            True if the retailer was followed, false if unfollowed
	 */
	private void publishSuccess(int retailerId, boolean follow) {

		Intent intent = new Intent(NOTIFICATION);
		Bundle extras = new Bundle();

		extras.putBoolean(RESULT_KEY, true);
		extras.putInt(RETAILER_ID_KEY, retailerId);
		// On success MESSAGE_KEY holds the follow boolean, not a String as on failure, so
		// receivers must check RESULT_KEY first.
		extras.putBoolean(MESSAGE_KEY, follow);

		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Calls the service to follow a retailer
	 * 
	 * @param context
	 *            Context from where it is being called
	 * @param retailerId
	 *            Retailer identifier
	 */
	public static void startFollowService(Context context, int retailerId) {
		Intent intent = new Intent(context, FollowRetailerService.class);

		intent.putExtra(RETAILER_ID_KEY, retailerId);
		intent.putExtra(typeKey, true);
		context.startService(intent);
	}

	/**
	 * Calls the service to stop following a retailer
	 * 
	 * @param context
	 *            Context from where it is being called
	 * @param retailerId
	 *            Retailer identifier
	 */
	public static void startUnfollowService(Context context, int retailerId) {
		Intent intent = new Intent(context, FollowRetailerService.class);

		intent.putExtra(RETAILER_ID_KEY, retailerId);
		intent.putExtra(typeKey, false);

		context.startService(intent);

	}
}
