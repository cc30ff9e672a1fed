/*
 * Receives results of the edit-card service and passes back the card's edited values (a new card
 * ID, a favourite flag and a note) on both success and failure, with a message added on failure.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

public abstract class EditCardReceiver extends JalvafenReceiver {

    public EditCardReceiver() {
        super("com.jalvafen.android.communication.services.editcardservice");
    }

    public EditCardReceiver(boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.editcardservice");
    }


    protected boolean doAccept(Context context, Bundle bundle, String action) {
        // All four keys must be present. A bundle missing any of them is rejected even if "reskey"
        // is set, so none of these values is read from an absent key.
        return
                bundle != null &&
                        bundle.containsKey("cardIdKey") &&
                         bundle.containsKey("newcardId") &&
                         bundle.containsKey("favorite") &&
                         bundle.containsKey("note");
    }

    protected void doReceive(Context context, Bundle bundle) {
        // The card ID is read as an int, while "newcardId" is read as a string.
        if (bundle.getBoolean("reskey"))
            onSuccess(bundle.getInt("cardIdKey"),
                      bundle.getString("newcardId"),
                      bundle.getBoolean("favorite"),
                      bundle.getString("note"));
        else
            onError(bundle.getInt("cardIdKey"),
                    bundle.getString("newcardId"),
                    bundle.getBoolean("favorite"),
                    bundle.getString("note"),
                    bundle.getString("mesKey"));
    }

    public abstract void onSuccess(int cardId, String newCardId, boolean favorite, String note);

    public abstract void onError(int cardId, String newCardId, boolean favorite, String note, String message);
}
