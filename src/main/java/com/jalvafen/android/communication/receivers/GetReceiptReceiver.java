package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Receipt;

/**
 * An abstract {@link JalvafenReceiver} that receives broadcast events from the {@link GetReceiptService}.
 * To set up a receiver of this type you need to override the {@link #onSuccess(Receipt)}
 * and the {@link #onError(int, String)} methods.
 * Optionally you can listen to a certain receipt by its id.
 * By default the receiver stays registered after it completed. Use
 * {@link #GetReceiptReceiver(boolean)} and {@link #GetReceiptReceiver(Integer, boolean)} to make it
 * {@linkplain #unregister(Context) unregister} itself once it completed.
 * Anytime you want to listen to receiver broadcasts, make sure the receiver is {@linkplain #register(Context) registered}.
 * @see com.jalvafen.android.communication.receivers.JalvafenReceiver
 * @see com.jalvafen.android.communication.services.GetReceiptService
 */
public abstract class GetReceiptReceiver extends JalvafenReceiver{
	/** The id of the receipt this receiver wants to listen to or null if any receipt is to be listened to */
	private final Integer receiptId;

	/**
	 * Create a new {@link GetReceiptReceiver}.
	 * This will listen to any receipt and will not {@linkplain #unregister(Context) unregister}
	 * itself once it finished.
	 */
	public GetReceiptReceiver() {
		// A bare null binds to the Integer constructor, since a boolean parameter cannot take
		// null. The result listens to every receipt and stays registered.
		this(null);
	}
	
	/**
	 * Create a new {@link GetReceiptReceiver}.
	 * This will listen to any receipt
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.
	 */
	public GetReceiptReceiver(boolean unregisterOnReceive) {
		// A null receipt id makes doAccept skip the id check. Only the unregister behaviour is
		// passed on.
		this(null, unregisterOnReceive);
	}
	
	/**
	 * Create a new {@link GetReceiptReceiver}.
	 * The receiver will listen to the given receipt, or any receipt if it is null, and will not
	 * {@linkplain #unregister(Context) unregister} itself once it finished.
	 * @param receiptId - The id of the receipt to listen to.
	 * Use {@link #GetReceiptReceiver(boolean)} and {@link #GetReceiptReceiver(Integer, boolean)} to change
	 * this.
	 */
	public GetReceiptReceiver(Integer receiptId) {
		// The action string must match the receipt service broadcast exactly. The one-argument
		// super keeps the receiver registered after each broadcast.
		super("com.jalvafen.android.communication.services.getreceiptservice");
		this.receiptId = receiptId;
	}
	
	/**
	 * Create a new {@link GetReceiptReceiver}.
	 * @param receiptId - The id of the receipt to listen to.
	 * @param unregisterOnReceive - If true the receiver will {@linkplain #unregister(Context) unregister}
	 * itself once it finished once, if false it will never {@linkplain #unregister(Context) unregister}
	 * itself.
	 * Use {@link #GetReceiptReceiver()} and {@link #GetReceiptReceiver(Integer)} to prevent
	 * this.
	 */
	public GetReceiptReceiver(Integer receiptId, boolean unregisterOnReceive) {
		super(unregisterOnReceive, "com.jalvafen.android.communication.services.getreceiptservice");
		this.receiptId = receiptId;
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doAccept} that accepts broadcasts
	 * if either they are listening to any receipt, or if their specified
	 * receipt ids match.
	 */
	@Override
	protected boolean doAccept(Context context, Bundle bundle, String action) {
		// A null receiptId accepts every bundle. Otherwise the int under "receiptIdKey" is
		// compared after unboxing, and a missing entry reads as 0.
		return bundle != null 
				&& (receiptId == null ||
					bundle.getInt("receiptIdKey") == receiptId);
	}

	/**
	 * Implementation of {@link JalvafenReceiver#doReceive} that calls {@link #onSuccess(Receipt)}
	 * if the broadcast was successful or {@link #onError(int, String)} if it failed.
	 */
	@Override
	protected void doReceive(Context context, Bundle bundle) {
		// On success "mesKey" carries a nested Bundle that Receipt is built from. On failure the
		// same key carries a String, so its type depends on "reskey".
		if (bundle.getBoolean("reskey")) {
			onSuccess(new Receipt(bundle.getBundle("mesKey")));
		} else {
			// The id passed to onError comes from the broadcast, not from the filter, so a
			// receiver listening to any receipt still learns which one failed.
			onError(bundle.getInt("receiptIdKey"), 
					bundle.getString("mesKey"));
		}
	}
	
	/**
	 * Called if the {@link GetReceiptService} reported that the receipt couldn't be fetched.
	 * This is called on the UI thread!
	 * @param receiptId - The id of the receipt that failed to be fetched.
	 * @param message - A message stating the error that occurred.
	 */
	public abstract void onError(int receiptId, String message);
	
	/**
	 * Called if the {@link GetReceiptService} reported that the receipt has
	 * been successfully fetched
	 * This is called on the UI thread!
	 * @param receipt - The details of the receipt.
	 */
	public abstract void onSuccess(Receipt receipt);
}
