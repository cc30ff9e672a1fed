package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link ResetPasswordService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(String, String)}
 * and the {@link #onError(String)} methods.
 * By default the receiver stays registered after it completed. Use
 * {@link #ResetPasswordReceiver(boolean)} to make it {@linkplain #unregister(Context) unregister} itself
 * once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.ResetPasswordService
 */
public abstract class ResetPasswordReceiver extends JalvafenReceiver{
	
	/**
	 * Create a new {@link ResetPasswordReceiver}.
	 * This will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 */
	public ResetPasswordReceiver() {
		// The action string must match the reset-password service broadcast exactly. This
		// constructor keeps the receiver registered after each broadcast.
		super("com.jalvafen.android.communication.services.resetpasswordservice");
	}
	
	/**
	 * Create a new {@link ResetPasswordReceiver}.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.Use {@link #ResetPasswordReceiver()} to prevent this.
	 */
	public ResetPasswordReceiver(boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.resetpasswordservice");
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts any broadcast carrying extras.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// Any broadcast with extras on this action is accepted, whichever reset request it belongs
		// to.
		return bundle != null;
	}
	
	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(String, String)}
	 * if the broadcast was successful or {@link #onError(String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// Success reads "emailKey" and "passwordKey", which use different names from the "email"
		// and "password" keys read by the login receiver. Failure reads only "mesKey".
		if (bundle.getBoolean("reskey")) {
			onSuccess(bundle.getString("emailKey"),
					bundle.getString("passwordKey"));
		} else {
			onError(bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link ResetPasswordService} reported that the reset code could not be send.
	 * This is called on the UI thread!
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(String message);
	
	/**
	 * Called if the {@link ResetPasswordService} reported that the reset code was successfully send.
	 * This is called on the UI thread!
	 * @param email - The email the reset code was send to.
	 * @param hashedPass - The password of the customer the reset was for.
	 */
	public abstract void onSuccess(String email, String hashedPass);
}
