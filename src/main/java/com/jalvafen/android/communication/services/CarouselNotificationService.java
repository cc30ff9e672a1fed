package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.notifications.CarouselNotification;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a carousel offer and then its retailer in two chained requests. The app's carousel stays
 * paused while this runs, and a notification is shown only when both requests succeed.
 */
public class CarouselNotificationService extends IntentService {

	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.carouselnotificationservice";

	public static final String RESULT_KEY = "reskey";
	public static final String MESSAGE_KEY = "mesKey";

	public static final String CAROUSEL_ID_KEY = "carouselIdKey";
	private static final String CATEGORY_ID_KEY = "categoryIdKey";

	private static final String successKey = "success",
			errorMessageKey = "message", offerKey = "carousel_item",
			retailerKey = "retailer";

	public static final String STOP_CAROUSEL = "STOP_CAROUSEL_ACTION";
	public static final String START_CAROUSEL = "START_CAROUSEL_ACTION";

	private int mCarouselId;
	private OfferCarousel mOffer;

	public CarouselNotificationService() {
		super("CarouselNotificationService");
		// -1 means no carousel has been handled yet, and mOffer stays null until an offer is
		// parsed.
		mCarouselId = -1;
		mOffer = null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// -1 doubles as the missing-id marker, so a carousel id of -1 is rejected like a missing
		// one.
		int carouselIdTemp = -1;

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(CAROUSEL_ID_KEY))
					carouselIdTemp = extras.getInt(CAROUSEL_ID_KEY);
			}
		}

		if (carouselIdTemp == -1) {
			// There was no carousel id
			publishFailure(getString(R.string.no_offer_id), carouselIdTemp);
		} else {
			// The listener below reads mCarouselId when it runs, not when it is created.
			mCarouselId = carouselIdTemp;

			// Stop carousel in the app
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(STOP_CAROUSEL));

			// Get the offer
			ServerResponseListener listener = new ServerResponseListener() {
				@Override
				public void onResponse(ServerResponse response) {
					readResponseOffer(mCarouselId, response);
				}
			};

			String token = PreferenceUtilities
					.getToken(getApplicationContext());
			ComUtilities.getOfferCarouselItem(token, mCarouselId, listener);
		}
	}

	/**
	 * Reads the server response when getting the offer (carousel item)
	 * 
	 * @param carouselId
	 *            Carousel identifier of the offer
	 * @param response
	 */
	private void readResponseOffer(int carouselId, ServerResponse response) {
		if (!DataUtilities.isOk(response)) {
			// Something went wrong
			try {
				JSONObject json = new JSONObject(response.getMessage());
				String errorMessage = json.getString(errorMessageKey);
				publishFailure(errorMessage, carouselId);

			} catch (JSONException e) {
				String errorMessage = response.getStatusMessage();
				publishFailure(errorMessage, carouselId);
			}

		} else {

			// Response is ok
			try {
				JSONObject json = new JSONObject(response.getMessage());

				boolean success = json.getBoolean(successKey);
				if (success) {
					// Create the offer
					JSONObject jsonOffer = json.getJSONObject(offerKey);
					// mOffer must be set before the retailer request, because the retailer
					// callback publishes this field rather than a parameter.
					mOffer = new OfferCarousel(jsonOffer);

					// Now get the retailer
					ServerResponseListener listener = new ServerResponseListener() {
						@Override
						public void onResponse(ServerResponse response) {
							readResponseRetailer(carouselId, response);
						}
					};

					String token = PreferenceUtilities
							.getToken(getApplicationContext());
					ComUtilities.getRetailer(token, mOffer.getRetailerId(),
							listener);
				} else {
					String errorMessage = getString(R.string.error_internal_server);
					publishFailure(errorMessage, carouselId);
				}

			} catch (JSONException | ParseException e) {
				String errorMessage = getString(R.string.error_parsing);
				publishFailure(errorMessage, carouselId);
			}
		}
	}

	/**
	 * Reads the server response when getting the retailer
	 * 
	 * @param carouselId
	 *            Carousel identifier of the offer whose retailer was requested
	 * @param response
	 */
	private void readResponseRetailer(int carouselId, ServerResponse response) {
		if (!DataUtilities.isOk(response)) {
			// Something went wrong
			try {
				JSONObject json = new JSONObject(response.getMessage());
				String errorMessage = json.getString(errorMessageKey);
				publishFailure(errorMessage, carouselId);

			} catch (JSONException e) {
				String errorMessage = response.getStatusMessage();
				publishFailure(errorMessage, carouselId);
			}

		} else {

			// Response is ok
			try {
				JSONObject json = new JSONObject(response.getMessage());

				boolean success = json.getBoolean(successKey);

				if (success) {
					// create the retailer
					JSONObject jsonRetailer = json.getJSONObject(retailerKey);
					// The notification is shown only after both requests succeed. Any failure
					// along the way ends the chain through publishFailure.
					Retailer retailer = new Retailer(jsonRetailer);

					// publish the result
					publishSuccess(mOffer, retailer);
				} else {
					String errorMessage = getString(R.string.error_internal_server);
					publishFailure(errorMessage, carouselId);
				}

			} catch (JSONException e) {
				String errorMessage = getString(R.string.error_parsing);
				publishFailure(errorMessage, carouselId);
			}
		}
	}

	/**
	 * Publishes a failure to indicate that something went wrong
	 * 
	 * @param reason
	 *            Error message
	 * @param carouselId
	 *            Carousel being followed
	 */
	private void publishFailure(String reason, int carouselId) {

		// Stop carousel in the app
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(STOP_CAROUSEL));

		// Sent after STOP_CAROUSEL, so the carousel stays stopped after any error. CAROUSEL_ID_KEY
		// carries the carousel id, also when the retailer request fails.
		Intent intent = new Intent(NOTIFICATION);
		Bundle extras = new Bundle();

		extras.putBoolean(RESULT_KEY, false);
		extras.putInt(CAROUSEL_ID_KEY, carouselId);
		extras.putString(MESSAGE_KEY, reason);

		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Publishes the success response
	 * 
	 * @param offer
	 *            Offer being displayed
	 * @param retailer
	 *            Retailer of the offer
	 */
	private void publishSuccess(OfferCarousel offer, Retailer retailer) {

		// Resume the carousel in the app
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(START_CAROUSEL));

		// Show the notification
		if (offer != null) {
			// Success sends no NOTIFICATION broadcast, only START_CAROUSEL and the notification
			// itself. If offer is null, START_CAROUSEL is still sent.
			CarouselNotification.showNotification(this, offer, retailer);
		}
	}

	/**
	 * Calls the service
	 * 
	 * @param context
	 *            Context from where it is being called
	 * @param carouselId
	 *            Carousel identifier of the offer being displayed
	 * @param categoryId
	 *            Category identifier of the offer being displayed
	 */
	public static void startService(Context context, int carouselId,
			int categoryId) {
		Intent intent = new Intent(context, CarouselNotificationService.class);

		intent.putExtra(CAROUSEL_ID_KEY, carouselId);
		intent.putExtra(CATEGORY_ID_KEY, categoryId);

		context.startService(intent);
	}
}
