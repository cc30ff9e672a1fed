/*
 * Turns get-categories service results into a Category array or an error message, and can only be
 * built with an explicit unregisterOnReceive flag.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Category;

public abstract class GetCategoriesReceiver extends JalvafenReceiver {

    public GetCategoriesReceiver(boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.getcategoriesservice");
    }

     protected boolean doAccept(Context context, Bundle bundle, String action) {
        // Returns true for every input, including a null bundle, so no field is checked here.
        return true;
    }

    protected void doReceive(Context context, Bundle bundle) {
        if (bundle.getBoolean("reskey"))
            onSuccess(Category.getCategoriesFromBundle(bundle.getBundle("mesKey")));
        else
             onError(bundle.getString("mesKey"));
    }

     public abstract void onSuccess(Category[] categories);

    public abstract void onError(String message);
}
