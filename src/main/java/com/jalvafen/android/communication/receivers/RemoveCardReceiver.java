package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link RemoveCardService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(int)}
 * and the {@link #onError(int, String)} methods.
 * By default the receiver stays registered after it completed. Use
 * {@link #RemoveCardReceiver(boolean)} to make it {@linkplain #unregister(Context) unregister} itself
 * once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.RemoveCardService
 */
public abstract class RemoveCardReceiver extends JalvafenReceiver{

	/**
	 * Create a new {@link RemoveCardReceiver}.
	 * This will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 */
	public RemoveCardReceiver() {
		// The action string must match the remove-card service broadcast exactly. This constructor
		// keeps the receiver registered after each broadcast.
		super("com.jalvafen.android.communication.services.removecardservice");
	}
	
	/**
	 * Create a new {@link RemoveCardReceiver}.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.Use {@link #RemoveCardReceiver()} to prevent this.
	 */
	public RemoveCardReceiver(boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.removecardservice");
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts broadcasts
	 * carrying a card id.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// Unlike most receivers, this one also requires "cardIdKey" to be present. Broadcasts
		// without it are ignored and do not trigger a one-shot unregister.
		return bundle != null && bundle.containsKey("cardIdKey");
	}
	
	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(int)}
	 * if the broadcast was successful or {@link #onError(int, String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// "cardIdKey" is read as an int on both outcomes, so the service must store it with
		// putInt. A value of another type reads as 0.
		if (bundle.getBoolean("reskey")) {
			onSuccess(bundle.getInt("cardIdKey"));
		} else {
			onError(bundle.getInt("cardIdKey"), 
					bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link RemoveCardService} reported that the card couldn't be removed.
	 * This is called on the UI thread!
	 * @param cardId - The id of the card that failed to be removed.
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(int cardId, String message);
	
	/**
	 * Called if the {@link RemoveCardService} reported that the card was removed
	 * successfully.
	 * This is called on the UI thread!
	 * @param cardId - The id of the removed card.
	 */
	public abstract void onSuccess(int cardId);
}
