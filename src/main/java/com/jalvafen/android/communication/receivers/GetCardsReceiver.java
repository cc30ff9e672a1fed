/*
 * Turns get-cards service results into a Card array parsed by Card.getCardsFromBundle, or reports
 * the "mesKey" message on failure; every non-null bundle is accepted.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Card;

public abstract class GetCardsReceiver extends JalvafenReceiver {

    public GetCardsReceiver() {
        super("com.jalvafen.android.communication.services.getcardsservice");
    }

    /**
     * The unregisterOnReceive flag is only passed to the superclass, and the class keeps no state
     * of its own.
     */
    public GetCardsReceiver(boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.getcardsservice");
    }

     protected boolean doAccept(Context context, Bundle bundle, String action) {
        return bundle != null;
    }

    protected void doReceive(Context context, Bundle bundle) {
        if (bundle.getBoolean("reskey"))
            onSuccess(Card.getCardsFromBundle(bundle.getBundle("mesKey")));
        else
             onError(bundle.getString("mesKey"));
    }

    public abstract void onSuccess(Card[] cards);

    public abstract void onError(String message);
}
