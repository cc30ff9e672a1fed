package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Consumer;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link LoginService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(int, String, Consumer)}
 * and the {@link #onError(String, String, String)} methods.
 * By default the receiver stays registered after it completed. Use
 * {@link #LoginReceiver(boolean)} to make it {@linkplain #unregister(Context) unregister} itself
 * once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.LoginService
 */
public abstract class LoginReceiver extends JalvafenReceiver{

	/**
	 * Create a new {@link LoginReceiver}.
	 * This will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 */
	public LoginReceiver() {
		// The action string must match the login service broadcast exactly. This constructor keeps
		// the receiver registered after each broadcast.
		super("com.jalvafen.android.communication.services.loginservice");
	}
	
	/**
	 * Create a new {@link LoginReceiver}.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.Use {@link #LoginReceiver()} to prevent this.
	 */
	public LoginReceiver(boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.loginservice");
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts any broadcast carrying extras.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// Any login broadcast with extras is accepted, so every registered login receiver sees
		// every login result.
		return bundle != null;
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(int, String, Consumer)}
	 * if the broadcast was successful or {@link #onError(String, String, String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// Success reads the user id from "idKey", the token from "tokenKey" and a nested profile
		// Bundle from "mesKey". A missing "idKey" reads as 0.
		if (bundle.getBoolean("reskey")) {
			onSuccess(bundle.getInt("idKey"), 
					bundle.getString("tokenKey"),
					new Consumer(bundle.getBundle("mesKey")));
		} else {
			// On failure the credentials come back under "email" and "password", without the "Key"
			// suffix used by the other entries. The service must write them under exactly these
			// names.
			onError(bundle.getString("email"),
					bundle.getString("password"),
					bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link LoginService} reported that the login attempt failed.
	 * This is called on the UI thread!
	 * @param email - The email used during the login.
	 * @param password - The password used during the login.
	 * @param message - A message stating the error that occurred during login.
	 */
	public abstract void onError(String email, String password, String message);
	
	/**
	 * Called if the {@link LoginService} reported that the login was successful.
	 * This is called on the UI thread!
	 * @param id - The id of the logged in user.
	 * @param token - The authentication token for the logged in user.
	 * @param profile - The profile of the logged in user.
	 */
	public abstract void onSuccess(int id, String token, Consumer profile);
}
