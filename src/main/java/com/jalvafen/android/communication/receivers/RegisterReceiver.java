package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link RegisterService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(int)}
 * and the {@link #onError(String)} methods.
 * By default the receiver stays registered after it completed. Use
 * {@link #RegisterReceiver(boolean)} to make it {@linkplain #unregister(Context) unregister} itself
 * once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.RegisterService
 */
public abstract class RegisterReceiver extends JalvafenReceiver{

	/**
	 * Create a new {@link RegisterReceiver}.
	 * This will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 */
	public RegisterReceiver() {
		// The action string must match the register service broadcast exactly. This constructor
		// keeps the receiver registered after each broadcast.
		super("com.jalvafen.android.communication.services.registerservice");
	}
	
	/**
	 * Create a new {@link RegisterReceiver}.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.Use {@link #RegisterReceiver()} to prevent this.
	 */
	public RegisterReceiver(boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.registerservice");
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts any broadcast carrying extras.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// Any broadcast with extras on this action is accepted, with no check on its content.
		return bundle != null;
	}
	
	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(int)}
	 * if the broadcast was successful or {@link #onError(String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// "mesKey" is read as an int on success and as a String on failure, so the service must
		// store it with the type matching "reskey". A missing or differently typed int reads as 0.
		if (bundle.getBoolean("reskey")) {
			onSuccess(bundle.getInt("mesKey"));
		} else {
			onError(bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link RegisterService} reported that the registration attempt failed.
	 * This is called on the UI thread!
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(String message);
	
	/**
	 * Called if the {@link RegisterService} reported that the registration was successful.
	 * This is called on the UI thread!
	 * @param consumerId - The id of the registered consumer.
	 */
	public abstract void onSuccess(int consumerId);
}
