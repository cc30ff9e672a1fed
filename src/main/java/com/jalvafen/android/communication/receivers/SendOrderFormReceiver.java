package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link SendOrderFormService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess()} and the {@link #onError()} methods.
 * Once the receiver completed once, it will {@linkplain #unregister(Context) unregister} itself.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.SendOrderFormService
 */
public abstract class SendOrderFormReceiver extends JalvafenReceiver{
	
	/**
	 * Create a new {@link SendOrderFormReceiver}.
	 * This will {@linkplain #unregister(Context) unregister} itself once it finished once.
	 */
	public SendOrderFormReceiver() {
		// This action string uses different capitalisation from the other services and must match
		// the broadcast exactly. The receiver always unregisters after the first accepted
		// broadcast.
		super(true, "com.jalvafen.android.communication.services.SendOrderFormService");
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that only accepts broadcasts
	 * from the {@link SendOrderFormService}.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// This filters on the action name only, not on extras. It repeats the check the registered
		// filter already makes.
		return "com.jalvafen.android.communication.services.SendOrderFormService".equals(action);
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess()}
	 * if the broadcast was successful or {@link #onError()} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// Both callbacks take no data, so only "reskey" is read. A missing entry reads as false
		// and leads to onError.
		if (bundle.getBoolean("reskey")) {
			onSuccess();
		} else {
			onError();
		}
	}

	/** Called when the {@link SendOrderFormService} was unable to deliver the order form. This called on the UI thread! */
	public abstract void onError();

	/** Called when the {@link SendOrderFormService} was successful in delivering the order form. This called on the UI thread! */
	public abstract void onSuccess();
}
