/*
 * Receives receipt lists grouped by retailer from the get-all-receipts service, optionally only
 * for the search term set through setSearchTerm.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.RetailerReceiptList;

public abstract class GetAllReceiptsReceiver extends JalvafenReceiver {

    private String searchTerm;

    public GetAllReceiptsReceiver() {
        super("com.jalvafen.android.communication.services.getallreceiptsservice");
    }

    public GetAllReceiptsReceiver(boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.getallreceiptsservice");
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    protected boolean doAccept(Context context, Bundle bundle, String action) {
        return
                bundle != null &&
                        (searchTerm == null || bundle.getString("searchTermKey", "").equals(searchTerm));
    }

    protected void doReceive(Context context, Bundle bundle) {
        // The term is read without a default, so the callbacks get null when the bundle has no
        // search term. "mesKey" holds a nested Bundle on success and a message string on error.
        String searchTerm = bundle.getString("searchTermKey");
        if (bundle.getBoolean("reskey"))
            onSuccess(RetailerReceiptList.getRetailerReceiptListsFromBundle(bundle.getBundle("mesKey")), searchTerm);
        else
            onError(bundle.getString("mesKey"), searchTerm);
    }

    public abstract void onSuccess(RetailerReceiptList[] receiptLists, String searchTerm);

    public abstract void onError(String message, String searchTerm);
}
