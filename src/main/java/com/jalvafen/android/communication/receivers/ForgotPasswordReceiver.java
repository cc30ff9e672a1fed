/*
 * Reports the forgot-password service result: onSuccess carries nothing and onError carries the
 * message from "mesKey".
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

public abstract class ForgotPasswordReceiver extends JalvafenReceiver {

    public ForgotPasswordReceiver() {
        super("com.jalvafen.android.communication.services.forgotpasswordservice");
    }

    public ForgotPasswordReceiver(boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.forgotpasswordservice");
    }

    protected boolean doAccept(Context context, Bundle bundle, String action) {
        // Only a null bundle is rejected; no field filter applies, so every non-null
        // forgot-password result is passed on.
        return bundle != null;
    }

    protected void doReceive(Context context, Bundle bundle) {
        if (bundle.getBoolean("reskey"))
            onSuccess();
        else
            onError(bundle.getString("mesKey"));
    }

    public abstract void onSuccess();

    public abstract void onError(String message);
}
