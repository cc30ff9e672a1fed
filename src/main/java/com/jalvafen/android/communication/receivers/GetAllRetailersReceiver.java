/*
 * Turns get-all-retailers service results into a Retailer array on success or a message on
 * failure, and accepts any non-null bundle.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Retailer;

public abstract class GetAllRetailersReceiver extends JalvafenReceiver {

    public GetAllRetailersReceiver() {
        super("com.jalvafen.android.communication.services.getallretailersservice");
    }

    public GetAllRetailersReceiver(boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.getallretailersservice");
    }

     protected boolean doAccept(Context context, Bundle bundle, String action) {
        return bundle != null;
    }

    protected void doReceive(Context context, Bundle bundle) {
        // The "mesKey" entry is a nested Bundle when "reskey" is true and a string otherwise, so
        // each branch reads it as its own type.
        if (bundle.getBoolean("reskey"))
            onSuccess(Retailer.getRetailersFromBundle(bundle.getBundle("mesKey")));
        else
             onError(bundle.getString("mesKey"));
    }

     public abstract void onSuccess(Retailer[] retailers);

    public abstract void onError(String message);
}
