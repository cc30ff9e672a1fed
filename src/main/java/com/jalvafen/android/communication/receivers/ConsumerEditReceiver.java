/*
 * Reports the outcome of the consumer-edit service as a bare success or error callback with no
 * data; when an unregisterOnReceive flag is given, it is passed to the superclass unchanged.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

public abstract class ConsumerEditReceiver extends JalvafenReceiver {

    public ConsumerEditReceiver() {
        super("com.jalvafen.android.communication.services.consumereditservice");
    }

    public ConsumerEditReceiver(boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.consumereditservice");
    }

     protected boolean doAccept(Context context, Bundle bundle, String action) {
        return bundle != null;
    }

    protected void doReceive(Context context, Bundle bundle) {
        // A bundle without "reskey" reads as false and goes to onError.
        if (bundle.getBoolean("reskey"))
            onSuccess();
        else
             onError();
    }

     public abstract void onSuccess();

    public abstract void onError();
}
