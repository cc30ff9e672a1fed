package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link RateOfferService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess()}
 * and the {@link #onError(String)} methods.
 * By default the receiver stays registered after it completed. Use
 * {@link #RateOfferReceiver(boolean)} to make it {@linkplain #unregister(Context) unregister} itself
 * once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.RateOfferService
 */
public abstract class RateOfferReceiver extends JalvafenReceiver{
	
	/**
	 * Create a new {@link RateOfferReceiver}.
	 * This will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 */
	public RateOfferReceiver() {
		// The action string must match the rate-offer service broadcast exactly. This constructor
		// keeps the receiver registered after each broadcast.
		super("com.jalvafen.android.communication.services.rateofferservice");
	}
	
	/**
	 * Create a new {@link RateOfferReceiver}.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.Use {@link #RateOfferReceiver()} to prevent this.
	 */
	public RateOfferReceiver(boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.rateofferservice");
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts any broadcast carrying extras.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// Any broadcast with extras on this action counts, so concurrent ratings cannot be told
		// apart.
		return bundle != null;
	}
	
	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess()}
	 * if the broadcast was successful or {@link #onError(String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// Success carries no data. Only a failure reads "mesKey", as a String. A missing "reskey"
		// reads as false and leads to onError.
		if (bundle.getBoolean("reskey")) {
			onSuccess();
		} else {
			onError(bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link RateOfferService} reported that the offer couldn't be rated.
	 * This is called on the UI thread!
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(String message);
	
	/**
	 * Called if the {@link RateOfferService} reported that the offer was rated successfully.
	 * This is called on the UI thread!
	 */
	public abstract void onSuccess();
}
