/*
 * Receives follow-retailer service results, optionally limited to one retailer, and reports the
 * retailer ID with either the new following state or an error message.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

public abstract class FollowRetailerReceiver extends JalvafenReceiver {

    /**
     * The filter is fixed at construction and has no setter; null accepts results for every
     * retailer.
     */
    private final Integer retailerId;

    public FollowRetailerReceiver() {
        this(null);
    }

    public FollowRetailerReceiver(boolean unregisterOnReceive) {
        this(null, unregisterOnReceive);
    }

    public FollowRetailerReceiver(Integer retailerId) {
        super("com.jalvafen.android.communication.services.followretailerservice");
        this.retailerId = retailerId;
    }

    public FollowRetailerReceiver(Integer retailerId, boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.followretailerservice");
        this.retailerId = retailerId;
    }

    protected boolean doAccept(Context context, Bundle bundle, String action) {
        // The key here is "retailerIdKey". A missing key reads as 0, so a filter of 0 also matches
        // bundles that lack it; the Integer is unboxed for the comparison.
        return
                bundle != null &&
                        (retailerId == null || retailerId == bundle.getInt("retailerIdKey"));
    }

    protected void doReceive(Context context, Bundle bundle) {
        if (bundle.getBoolean("reskey"))
            onSuccess(bundle.getInt("retailerIdKey"), bundle.getBoolean("mesKey")); // is following
        else
            onError(bundle.getInt("retailerIdKey"), bundle.getString("mesKey"));
    }

    public abstract void onSuccess(int retailerId, boolean isFollowing);

    public abstract void onError(int retailerId, String message);
}
