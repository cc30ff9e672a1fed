/*
 * Turns get-campaigns service results into a Campaign array parsed from the nested "mesKey"
 * Bundle, or into an error message, with no filter beyond a non-null bundle.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Campaign;

public abstract class GetCampaignsReceiver extends JalvafenReceiver {

    public GetCampaignsReceiver() {
        super("com.jalvafen.android.communication.services.getcampaignsservice");
    }

    public GetCampaignsReceiver(boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.getcampaignsservice");
    }

     protected boolean doAccept(Context context, Bundle bundle, String action) {
        return bundle != null;
    }

    protected void doReceive(Context context, Bundle bundle) {
        // A missing "reskey" reads as false, so a bundle without the flag is reported through
        // onError.
        if (bundle.getBoolean("reskey"))
            onSuccess(Campaign.getCampaignsFromBundle(bundle.getBundle("mesKey")));
        else
             onError(bundle.getString("mesKey"));
    }

     public abstract void onSuccess(Campaign[] campaigns);

    public abstract void onError(String message);
}
