package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Voucher;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link VoucherNotificationService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(Voucher)}
 * and the {@link #onError(String)} methods.
 * The {@link VoucherNotificationReceiver} never unregisters itself.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.VoucherNotificationService
 */
public abstract class VoucherNotificationReceiver extends JalvafenReceiver{
	
	/**
	 * Create a new {@link VoucherNotificationReceiver}.
	 * This will never {@linkplain VoucherNotificationReceiver#unregister} itself,
	 */
	public VoucherNotificationReceiver() {
		// The one-argument super sets unregisterOnReceive to false. With no other constructor, the
		// receiver stays until unregister is called explicitly.
		super("com.jalvafen.android.communication.services.vouchernotificationservice");
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts any broadcast carrying extras.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// Any broadcast with extras on this action is accepted.
		return bundle != null;
	}
	
	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(Voucher)}
	 * if the broadcast was successful or {@link #onError(String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		if (bundle.getBoolean("reskey")) {
			// A successful broadcast without "voucherId" calls neither callback. That key holds a
			// nested Bundle for the Voucher, not a plain id.
			if (bundle.containsKey("voucherId")) {
				onSuccess(new Voucher(bundle.getBundle("voucherId")));
			}
		} else {
			onError(bundle.getString("mesKey"));
		}
	}

	/**
	 * Called if the {@link VoucherNotificationService} reported that a error occurred while updating
	 * the voucher state.
	 * This is called on the UI thread!
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(String message);

	/**
	 * Called if the {@link VoucherNotificationService} reported that the voucher completed its course.
	 * This is called on the UI thread!
	 * @param voucher - The {@link Voucher} that completed its course.
	 */
	public abstract void onSuccess(Voucher voucher);
}
