package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Voucher;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link GetVouchersService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(Voucher[])}
 * and the {@link #onError(String)} methods.
 * By default the receiver stays registered after it completed. Use
 * {@link #GetVouchersReceiver(boolean)} to make it {@linkplain #unregister(Context) unregister} itself
 * once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.GetVouchersService
 */
public abstract class GetVouchersReceiver extends JalvafenReceiver{

	/**
	 * Create a new {@link GetVouchersReceiver}.
	 * This will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 */
	public GetVouchersReceiver() {
		// The action string must match the vouchers service broadcast exactly. This constructor
		// keeps the receiver registered after each broadcast.
		super("com.jalvafen.android.communication.services.getvouchersservice");
	}
	
	/**
	 * Create a new {@link GetVouchersReceiver}.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.Use {@link #GetVouchersReceiver()} to prevent this.
	 */
	public GetVouchersReceiver(boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.getvouchersservice");
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts any broadcast carrying extras.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// There is no content filter: every broadcast with extras on this action is handled,
		// whichever request caused it.
		return bundle != null;
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(Voucher[])}
	 * if the broadcast was successful or {@link #onError(String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// On success "mesKey" carries a nested Bundle that Voucher.getVouchersFromBundle turns
		// into an array. On failure the same key carries the error String. A missing "reskey"
		// reads as false.
		if (bundle.getBoolean("reskey")) {
			onSuccess(Voucher.getVouchersFromBundle(bundle.getBundle("mesKey")));
		} else {
			onError(bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link GetVouchersService} reported that the vouchers couldn't be fetched.
	 * This is called on the UI thread!
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(String message);
	
	/**
	 * Called if the {@link GetVouchersService} reported that the vouchers have
	 * been successfully fetched.
	 * This is called on the UI thread!
	 * @param vouchers - The fetched vouchers.
	 */
	public abstract void onSuccess(Voucher[] vouchers);
}
