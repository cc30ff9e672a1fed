/*
 * Receives the single-offer service result, optionally for one offer ID. On success it builds an
 * Offer from the nested "mesKey" Bundle, and on error it passes the message on; the offer ID from
 * the bundle goes to both callbacks.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Offer;

public abstract class GetOfferReceiver extends JalvafenReceiver {

    private Integer offerId;

    public GetOfferReceiver(Integer offerId) {
        super("com.jalvafen.android.communication.services.getofferservice");
        this.offerId = offerId;
    }

    public GetOfferReceiver(Integer offerId, boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.getofferservice");
        this.offerId = offerId;
    }

    public GetOfferReceiver() {
        this(null);
    }

    public GetOfferReceiver(boolean unregisterOnReceive) {
        this(null, unregisterOnReceive);
    }

     protected boolean doAccept(Context context, Bundle bundle, String action) {
        // The Integer filter is unboxed for comparison. A missing "offerIdKey" reads as 0, so a
        // filter of 0 also accepts bundles without the key.
        return
                bundle != null &&
                        (offerId == null || offerId == bundle.getInt("offerIdKey"));
    }

    protected void doReceive(Context context, Bundle bundle) {
        if (bundle.getBoolean("reskey"))
            onSuccess(bundle.getInt("offerIdKey"), new Offer(bundle.getBundle("mesKey")));
        else
             onError(bundle.getInt("offerIdKey"), bundle.getString("mesKey"));
    }

     public abstract void onSuccess(int offerId, Offer offer);

    public abstract void onError(int offerId, String message);
}
