/*
 * Handles push broadcasts tagged with the GCM service action and sorts successful ones into
 * carousel or campaign notifications; any non-null bundle is accepted.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

public abstract class CarouselPushReceiver extends JalvafenReceiver {

    public CarouselPushReceiver() {
        super("com.jalvafen.android.communication.services.GCMService");
    }

    protected boolean doAccept(Context context, Bundle bundle, String action) {
        return bundle != null;
    }

    protected void doReceive(Context context, Bundle bundle) {
        if (bundle.getBoolean("reskey")) {
            // Carousel wins: a bundle that carries both carouselId and campaignId reaches only
            // onSuccessCarousel, and a bundle that carries neither calls no callback.
            if (bundle.containsKey("carouselId"))
                onSuccessCarousel(bundle.getInt("carouselId"), bundle.getInt("categoryId"));
            else if (bundle.containsKey("campaignId")) {
                // Campaign and voucher IDs arrive as strings and are parsed here. A missing
                // voucher stays -1, so campaignId "7" without voucherId gives onSuccessCampaign(7,
                // -1).
                int campaignId = Integer.valueOf(bundle.getString("campaignId", "-1"));
                int voucherId = -1;
                if (bundle.containsKey("voucherId"))
                    voucherId = Integer.valueOf(bundle.getString("voucherId", "-1"));
                onSuccessCampaign(campaignId, voucherId);
            }
        } else
            onError(bundle.getString("mesKey"));
    }

    public abstract void onSuccessCarousel(int carouselId, int categoryId);

    public abstract void onSuccessCampaign(int campaignId, int voucherId);

    public abstract void onError(String message);

}
