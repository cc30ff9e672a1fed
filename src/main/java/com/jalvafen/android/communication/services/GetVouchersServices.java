/*
 * Fetches a page of vouchers from the server in a background IntentService and broadcasts the list
 * locally. Both startService overloads set a sort order, and one may also set how many records to
 * skip. onHandleIntent reads those, adds the stored token and calls ComUtilities.getVouchers, and
 * the listener forwards the reply to readResponse. A voucher array found in the reply is packed
 * into a nested Bundle. Any other outcome becomes an error string under the same NOTIFICATION
 * action.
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
import com.jalvafen.android.enums.ServerSort;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVouchersServices extends IntentService {

	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.getvouchersservice";
	public static final String RESULT_KEY = "reskey";
	public static final String MESSAGE_KEY = "mesKey";

	public static final String SORT_KEY = "sortKey";
	public static final String SEARCH_TERM_KEY = "searchTermKey";

	private final static String successKey = "success";
	private final static String vouchersKey = "vouchers";
	private final static String skipRecordsKey = "skipRecords";
	private final static String errorMessageKey = "message";

	public GetVouchersServices() {
		super(GetVouchersServices.class.getSimpleName());
	}

	protected void onHandleIntent(Intent intent) {
		ServerSort sort = null;
		// Zero skipped records is the default, so an Intent without skipRecordsKey asks for the
		// first page.
		int skipRecords = 0;

		if (intent != null) {
			Bundle extra = intent.getExtras();

			if (extra != null) {
				if (extra.containsKey(skipRecordsKey))
					skipRecords = extra.getInt(skipRecordsKey);

				// The sort crosses the Intent as its ordinal and is turned back with values()[n].
				// Example: the ordinal stored by startService maps back to DateRateMinus. With no
				// SORT_KEY, sort stays null and goes to getVouchers as null.
				if (extra.containsKey(SORT_KEY))
					sort = ServerSort.values()[extra.getInt(SORT_KEY)];
			}
		}

		// Unlike the id-based services, nothing is validated here, so the request is always sent
		// with whatever skip count and sort were found.
		String token = PreferenceUtilities.getToken(getApplicationContext()); 

		ServerResponseListener listener = new ServerResponseListener() {
			public void onResponse(ServerResponse sr) {
				readResponse(sr);
			}
		};

		ComUtilities.getVouchers(token, skipRecords, sort, listener);
	}

	private void readResponse(ServerResponse serverResponse) {
		if (!DataUtilities.isOk(serverResponse)) {
			try {
				publishFailure((new JSONObject(serverResponse.getMessage()))
						.getString(errorMessageKey));
			} catch (JSONException e) {
				publishFailure(serverResponse.getStatusMessage());
			}
		} else {
			try {
				JSONObject json = new JSONObject(serverResponse.getMessage());

				// Success is judged by the presence of the vouchers array, not by a success flag.
				// A reply without it counts as an internal server error, while an array that fails
				// to parse becomes the parsing error.
				if (json.has(vouchersKey))
					publishSuccess(Voucher.getVouchersFromJSON(json
							.getJSONArray(vouchersKey)));
				else
					publishFailure(getString(R.string.error_internal_server));
			} catch (JSONException e) {
				publishFailure(getString(R.string.error_parsing));
			}
		}
	}

	private void publishFailure(String response) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, false);
		bundle.putString(MESSAGE_KEY, response);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * The voucher array is written into a nested Bundle by Voucher.addVouchersToBundle and placed
	 * under MESSAGE_KEY. On failure that key holds a String instead.
	 */
	private void publishSuccess(Voucher[] response) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, true);
		Bundle rbund = new Bundle();
		Voucher.addVouchersToBundle(response, rbund);
		bundle.putBundle(MESSAGE_KEY, rbund);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * A null skipRecords leaves the extra out, so onHandleIntent falls back to 0. Example:
	 * startService(con, 20) asks the server to skip 20 records, sorted by DateRateMinus.
	 */
	public static void startService(Context con, Integer skipRecords) {
		Intent intent = new Intent(con, GetVouchersServices.class);
		intent.putExtra(SORT_KEY, ServerSort.DateRateMinus.ordinal());
		if (skipRecords != null)
			intent.putExtra(skipRecordsKey, skipRecords);
		con.startService(intent);
	}

	/**
	 * Same as passing null to the overload above: first page, DateRateMinus order.
	 */
	public static void startService(Context con) {
		Intent intent = new Intent(con, GetVouchersServices.class);
		intent.putExtra(SORT_KEY, ServerSort.DateRateMinus.ordinal());
		con.startService(intent);
	}
}
