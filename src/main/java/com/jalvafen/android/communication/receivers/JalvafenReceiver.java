package com.jalvafen.android.communication.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An abstract {@link BroadcastReceiver} that filters the events broadcasted
 * by the {@link JalvafenService}s.<br>
 * Subclass this to create {@link BroadcastReceiver}s that listen to 
 * broadcasts of a specific {@link JalvafenService}.
 */
public abstract class JalvafenReceiver extends BroadcastReceiver {
	/** The ID of the broadcast intents of the {@link JalvafenService} this {@link JalvafenReceiver} listens to */
	private final String actionId;
	/** Whether the receiver is registered or not */
	private boolean isRegistered;
	/** Whether the receiver is locally registered or not */
	private boolean local;
	/** Whether the receiver unregisters itself once a broadcast event has been received */
	private final boolean unregisterOnReceive;
	
	/**
	 * Creates a new {@link JalvafenReceiver}.<br> The {@link JalvafenReceiver} will
	 * not unregister itself once it receives a broadcast event.
	 * @param actionId - The ID of the broadcast intents of the {@link JalvafenService}
	 * this {@link JalvafenReceiver} listens to.
	 */
	public JalvafenReceiver(String actionId) {
		// This passes false for unregisterOnReceive. Through the two-argument constructor, local
		// ends up true, so these receivers register with LocalBroadcastManager.
		this(false, actionId);
	}
	
	/**
	 * Creates a new {@link JalvafenReceiver} that registers itself locally.
	 * @param unregisterOnReceive - If true the {@link JalvafenReceiver} will
	 * unregister itself after it receives another broadcast. If false it will
	 * not unregister.
	 * @param actionId - The ID of the broadcast intents of the {@link JalvafenService}
	 * this {@link JalvafenReceiver} listens to.
	 */
	public JalvafenReceiver(boolean unregisterOnReceive, String actionId) {
		// This always passes true for local. Only the three-argument constructor can create a
		// receiver that registers with the context.
		this(true, unregisterOnReceive, actionId);
	}
	
	/**
	 * Creates a new {@link JalvafenReceiver}.
	 * @param local - If true the {@link JalvafenReceiver} can only register itself locally.
	 * @param unregisterOnReceive - If true the {@link JalvafenReceiver} will
	 * unregister itself after it receives another broadcast. If false it will
	 * not unregister.
	 * @param actionId - The ID of the broadcast intents of the {@link JalvafenService}
	 * this {@link JalvafenReceiver} listens to.
	 */
	public JalvafenReceiver(boolean local, boolean unregisterOnReceive, String actionId) {
		// isRegistered starts false, so no broadcast is handled until register is called.
		this.actionId = actionId;
		this.unregisterOnReceive = unregisterOnReceive;
		this.isRegistered = false;
		this.local = local;
	}
	
	/**
	 * Registers this {@link JalvafenReceiver} to the broadcast events of 
	 * {@link JalvafenService}s matching {@link #actionId}.
	 * @param context - One of the running components of your application.
	 */
	public final void register(Context context) {
		// The flag turns repeat calls into no-ops, so one instance is never added to a registry
		// twice.
		if (!isRegistered) {
			isRegistered = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(actionId);
			// local is only written in the constructor, so register and unregister always use the
			// same registry for one instance.
			if (local) {
				LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
			} else {
				context.registerReceiver(this, intentFilter);
			}
		}
	}
	
	/**
	 * Unregisters this {@link JalvafenReceiver} to the broadcast events of 
	 * {@link JalvafenService}s matching {@link #actionId}.
	 * @param context - One of the running components of your application.
	 */
	public final void unregister(Context context) {
		// Calling this before register, or twice, does nothing, because the flag is already false.
		if (isRegistered) {
			isRegistered = false;
			if (local) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			} else {
				context.unregisterReceiver(this);
			}
		}
	}
	
	/**
	 * @return true if this receiver is currently registered to broadcast
	 * events (e.g. it should receive broadcasts from running services), false
	 * otherwise.
	 */
	public final boolean isRegistered() {
		return isRegistered;
	}
	
	/**
	 * @return True if the receiver will unregister itself after receiving a 
	 * broadcast event, false otherwise.
	 */
	public final boolean doesUnregisterOnReceive() {
		return unregisterOnReceive;
	}
	
	/**
	 * Filters broadcast events using the implementation of {@link #doAccept(Context, Bundle, String)}.
	 * If the event is accepted, any jalvafenReceiver specific logic will
	 * be executed to process the event.
	 */
	@Override
	public final void onReceive(Context c, Intent intent) {
		// Broadcasts already queued when unregister ran are dropped here.
		if (isRegistered()) {
			// getExtras returns null for an intent without extras. It is passed on unchanged,
			// which is why most subclasses check bundle != null in doAccept.
			Bundle bundle = intent.getExtras();
			if (doAccept(c, bundle, intent.getAction())) {
				// Unregistering before doReceive means a one-shot receiver can call register from
				// its callback to wait for another broadcast. In the reverse order that register
				// call would be a no-op and then be undone.
				if (doesUnregisterOnReceive()) {
					unregister(c);
				}
				doReceive(c, bundle);
			}
		}
	}
	
	/**
	 * Filters broadcast events.
	 * @param context - One of the running components of your application.
	 * @param bundle - The data the broadcast contains.
	 * @param action - The action of the broadcast.
	 * @return True if the {@link JalvafenReceiver} wants to handle the event,
	 * false otherwise.
	 */
	protected abstract boolean doAccept(Context context, Bundle bundle, String action);
	
	/**
	 * Implement this method to add service specific logic.
	 * @param c - One of the running components of your application.
	 * @param bundle - The data the broadcast contains.
	 */
	protected abstract void doReceive(Context c, Bundle bundle);
}
