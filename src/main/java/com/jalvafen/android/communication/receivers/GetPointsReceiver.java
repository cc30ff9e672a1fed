package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link GetPointService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(String, int, double)}
 * and the {@link #onError(String, int, String)} methods.
 * Optionally you can listen to a certain retailer by their id and you can add a listener to a certain card by using its id.
 * By default the receiver stays registered after it completed. Use
 * {@link #GetPointsReceiver(boolean)} and {@link #GetPointsReceiver(String, int, boolean)} to make it
 * {@linkplain #unregister(Context) unregister} itself once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.GetPointService
 */
public abstract class GetPointsReceiver extends JalvafenReceiver{

	/** The card id to listen to or null if any card is to be listened to */
	private final String cardId;
	/** The retailer id to listen to or null if any retailer is to be listened to */
	private final Integer retailerId;
	
	/**
	 * Create a new {@link GetPointsReceiver}.
	 * This will listen to any card and any retailer and will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 */
	public GetPointsReceiver() {
		// This action string must match the one the points service broadcasts with exactly,
		// because register builds its filter from it. The one-argument super leaves
		// unregisterOnReceive false and registers locally.
		super("com.jalvafen.android.communication.services.getpointsservice");
		this.cardId = null;
		this.retailerId = null;
	}
	
	/**
	 * Create a new {@link GetPointsReceiver}.
	 * This will listen to any card and any retailer
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.
	 */
	public GetPointsReceiver(boolean unregisterOnReceive) {
		// Both filters stay null, so doAccept takes every card and retailer. Only the unregister
		// behaviour differs from the no-argument constructor.
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.getpointsservice");
		this.cardId = null;
		this.retailerId = null;
	}

	/**
	 * Create a new {@link GetPointsReceiver}.
	 * This will listen to the given card and retailer and will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 * @param cardId - The id of the card to listen to.
	 * @param retailerId - The id of the retailer to listen to.
	 * Use {@link #GetPointsReceiver(boolean)} and {@link #GetPointsReceiver(String, int, boolean)} to change
	 * this.
	 */
	public GetPointsReceiver(String cardId, int retailerId) {
		// Same action string as the other constructors. Changing it in one place only would split
		// receivers of the same service.
		super("com.jalvafen.android.communication.services.getpointsservice");
		this.cardId = cardId;
		// The int is boxed into the Integer field, so it is never null through this constructor
		// and the retailer filter is always active.
		this.retailerId = retailerId;
	}
	
	/**
	 * Create a new {@link GetPointsReceiver}.
	 * @param cardId - The id of the card to listen to.
	 * @param retailerId - The id of the retailer to listen to.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.
	 * Use {@link #GetPointsReceiver()} and {@link #GetPointsReceiver(String, int)} to prevent
	 * this.
	 */
	public GetPointsReceiver(String cardId, int retailerId, boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.getpointsservice");
		this.cardId = cardId;
		this.retailerId = retailerId;
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts broadcasts
	 * if either they are listening to any card and retailer, or if their specified
	 * card or retailer ids match.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// Each filter is skipped while its field is null. The retailer check unboxes retailerId
		// and reads "retailerId" with getInt, where a missing entry reads as 0. So a receiver set
		// to retailer 0 also matches broadcasts without that entry.
		return bundle != null 
				&& (cardId == null || 
					bundle.getString("cardIdKey").equals(cardId)) 
				&& (retailerId == null ||
					bundle.getInt("retailerId") == retailerId);
	}
	
	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(String, int, double)}
	 * if the broadcast was successful or {@link #onError(String, int, String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// "reskey" picks the branch, and a missing entry reads as false and leads to onError.
		// "mesKey" holds the point total as a double on success and the error text as a String on
		// failure, so the service must write it with the type that matches "reskey".
		if (bundle.getBoolean("reskey")) {
			onSuccess(
					bundle.getString("cardIdKey"),
					bundle.getInt("retailerId"),
					bundle.getDouble("mesKey"));
		} else {
			onError(
					bundle.getString("cardIdKey"),
					bundle.getInt("retailerId"),
					bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link GetPointService} reported that the points couldn't be fetched.
	 * This is called on the UI thread!
	 * @param cardId - The id of the card the failed to list points for.
	 * @param retailerId - The id of the retailer whose points failed to be listed.
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(String cardId, int retailerId, String message);
	
	/**
	 * Called if the {@link GetPointService} reported that the points have
	 * been successfully fetched
	 * This is called on the UI thread!
	 * @param cardId - The id of the card the adjusted amount of points belongs to.
	 * @param retailerId - The id of the retailer the points were fetched for.
	 * @param points - The adjusted amount of points.
	 */
	public abstract void onSuccess(String cardId, int retailerId, double points);
}
