package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link UpdateDeviceTokenService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(String)}
 * and the {@link #onError(String, String)} methods.
 * By default the receiver stays registered after it completed. Use
 * {@link #UpdateDeviceTokenReceiver(boolean)} to make it {@linkplain #unregister(Context) unregister} itself
 * once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.UpdateDeviceTokenService
 */
public abstract class UpdateDeviceTokenReceiver extends JalvafenReceiver{
	
	/**
	 * Create a new {@link UpdateDeviceTokenReceiver}.
	 * This will not {@linkplain #unregister(Context) unregister} itself once it finished.
	 */
	public UpdateDeviceTokenReceiver() {
		// The action string must match the device-token service broadcast exactly. This
		// constructor keeps the receiver registered after each broadcast.
		super("com.jalvafen.android.communication.services.updatedevicetokenservice");
	}
	
	/**
	 * Create a new {@link UpdateDeviceTokenReceiver}.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself. Use {@link #UpdateDeviceTokenReceiver()} to prevent this.
	 */
	public UpdateDeviceTokenReceiver(boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.updatedevicetokenservice");
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts any broadcast carrying extras.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// Any broadcast with extras on this action is accepted, so receivers cannot pick one token
		// update.
		return bundle != null;
	}
	
	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(String)}
	 * if the broadcast was successful or {@link #onError(String, String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// "tokenKey" is read on both outcomes, so the service must include the token whether or
		// not the update succeeded.
		if (bundle.getBoolean("reskey")) {
			onSuccess(bundle.getString("tokenKey"));
		} else {
			onError(bundle.getString("tokenKey"), 
					bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link UpdateDeviceTokenService} reported that the device token couldn't be updated.
	 * This is called on the UI thread!
	 * @param deviceToken - The device token that failed to be updated.
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(String deviceToken, String message);
	
	/**
	 * Called if the {@link UpdateDeviceTokenService} reported that the device token was updated
	 * successfully on the server.
	 * This is called on the UI thread!
	 * @param deviceToken - The device token that was updated successfully.
	 */
	public abstract void onSuccess(String deviceToken);
}
