package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Retailer;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link GetRetailerService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(Retailer)}
 * and the {@link #onError(int, String)} methods.
 * Optionally you can listen to a certain retailer, by its id.
 * By default the receiver stays registered after it completed. Use
 * {@link #GetRetailerReceiver(boolean)} and {@link #GetRetailerReceiver(Integer, boolean)} to make it
 * {@linkplain #unregister(Context) unregister} itself once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.GetRetailerService
 */
public abstract class GetRetailerReceiver extends JalvafenReceiver{
	/** The id of the retailer this receiver wants to listen to or null if any retailer is to be listened to */
	private final Integer retailerId;

	/**
	 * Create a new {@link GetRetailerReceiver}.
	 * This will listen to any retailer and will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 */
	public GetRetailerReceiver() {
		// A bare null binds to the Integer constructor, not the boolean one. The result listens to
		// every retailer and stays registered.
		this(null);
	}
	
	/**
	 * Create a new {@link GetRetailerReceiver}.
	 * This will listen to any retailer.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.
	 */
	public GetRetailerReceiver(boolean unregisterOnReceive) {
		// A null retailer id makes doAccept skip the id check. Only the unregister behaviour is
		// passed on.
		this(null, unregisterOnReceive);
	}
	
	/**
	 * Create a new {@link GetRetailerReceiver}.
	 * This will listen to the given retailer, or any retailer if it is null, and will not
	 * {@linkplain #unregister(Context) unregister} itself once it finished.
	 * @param retailerId - The id of the retailer to listen to.
	 * Use {@link #GetRetailerReceiver(boolean)} and {@link #GetRetailerReceiver(Integer, boolean)} to change
	 * this.
	 */
	public GetRetailerReceiver(Integer retailerId) {
		// The action string must match the retailer service broadcast exactly. The one-argument
		// super keeps the receiver registered after each broadcast.
		super("com.jalvafen.android.communication.services.getretailerservice");
		this.retailerId = retailerId;
	}
	
	/**
	 * Create a new {@link GetRetailerReceiver}.
	 * @param retailerId - The id of the retailer to listen to.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.
	 * Use {@link #GetRetailerReceiver()} and {@link #GetRetailerReceiver(Integer)} to prevent
	 * this.
	 */
	public GetRetailerReceiver(Integer retailerId, boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.getretailerservice");
		this.retailerId = retailerId;
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts broadcasts
	 * if either they are listening to any retailer, or if their specified retailerIds
	 * match.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// The key here is "retailerIdKey", while the points receiver reads "retailerId". A missing
		// entry reads as 0 and matches a filter of 0.
		return bundle != null 
				&& (retailerId == null ||
					bundle.getInt("retailerIdKey") == retailerId);
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(Retailer)}
	 * if the broadcast was successful or {@link #onError(int, String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// On success "mesKey" carries a nested Bundle that Retailer is built from. On failure the
		// same key carries the error String.
		if (bundle.getBoolean("reskey")) {
			onSuccess(new Retailer(bundle.getBundle("mesKey")));
		} else {
			// The failing retailer id is read from the broadcast, so receivers without a filter
			// still get it.
			onError(bundle.getInt("retailerIdKey"), 
					bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link GetRetailerService} reported that the retailer couldn't be fetched.
	 * This is called on the UI thread!
	 * @param retailerId - The id of the retailer that failed to be fetched.
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(int retailerId, String message);
	
	/**
	 * Called if the {@link GetRetailerService} reported that the retailer has
	 * been successfully fetched
	 * This is called on the UI thread!
	 * @param retailer - The details of the retailer.
	 */
	public abstract void onSuccess(Retailer retailer);
}
