/*
 * Listens for results of the add-card service, whose action string is passed to the
 * JalvafenReceiver superclass, and turns them into onSuccess or onError calls. Three optional
 * filters (cardId, retailerId and isJalvafen) can be set through the constructors or the setters,
 * and a null filter matches any value. doAccept lets a bundle through only when every non-null
 * filter equals the bundle's value. doReceive branches on the boolean "reskey" and forwards the
 * card identifier, retailer, payload and Jalvafen flag.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

public abstract class AddCardReceiver extends JalvafenReceiver {

    /**
     * The filters are boxed types so that null can mean "no filter", and the setters can change
     * them after construction.
     */
    private String cardId;
    private Integer retailerId;
    private Boolean isJalvafen;

    /**
     * Both short constructors leave all three filters null, so any add-card result with a non-null
     * bundle is accepted.
     */
    public AddCardReceiver() {
        this(null, null);
    }

    public AddCardReceiver(boolean unregisterOnReceive) {
        this(null, null, null, unregisterOnReceive);
    }

    /**
     * Leaves isJalvafen null, so both Jalvafen and non-Jalvafen results are accepted.
     */
    public AddCardReceiver(String cardId, Integer retailerId) {
        super("com.jalvafen.android.communication.services.addcardservice");
        this.cardId = cardId;
        this.retailerId = retailerId;
        this.isJalvafen = null;
    }

    public AddCardReceiver(String cardId, Integer retailerId, boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.addcardservice");
        this.cardId = cardId;
        this.retailerId = retailerId;
        this.isJalvafen = null;
    }

    public AddCardReceiver(Boolean isJalvafen, String cardId, Integer retailerId) {
        super("com.jalvafen.android.communication.services.addcardservice");
        this.cardId = cardId;
        this.retailerId = retailerId;
        this.isJalvafen = isJalvafen;
    }

    public AddCardReceiver(Boolean isJalvafen, String cardId, Integer retailerId, boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.addcardservice");
        this.cardId = cardId;
        this.retailerId = retailerId;
        this.isJalvafen = isJalvafen;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setRetailerId(Integer retailerId) {
        this.retailerId = retailerId;
    }

    public void setIsJalvafen(Boolean isJalvafen) {
        this.isJalvafen = isJalvafen;
    }

    /**
     * A missing "retailerId" reads as 0 and a missing "isJalvafenKey" reads as false. Filters of 0
     * or false therefore also match broadcasts that lack those keys.
     */
    protected boolean doAccept(Context context, Bundle bundle, String action) {
        // The Integer and Boolean filters are unboxed for comparison, so a retailerId of 42
        // matches a bundle int of 42 by value, not by reference.
        return
                bundle != null &&
                        (cardId == null || bundle.getString("cardIdKey").equals(cardId)) &&
                        (retailerId == null || retailerId == bundle.getInt("retailerId")) &&
                        (isJalvafen == null || isJalvafen == bundle.getBoolean("isJalvafenKey"));
    }

    protected void doReceive(Context context, Bundle bundle) {
        // On success "mesKey" holds an int, which goes to onSuccess as its cardId argument. On
        // error it holds a message string, read with an empty-string default.
        if (bundle.getBoolean("reskey")) {
            onSuccess(bundle.getString("cardIdKey"),
                    bundle.getInt("retailerId"),
                    bundle.getInt("mesKey"),
                    bundle.getBoolean("isJalvafenKey"));
        } else {
            onError(bundle.getString("cardIdKey"),
                    bundle.getInt("retailerId"),
                    bundle.getString("mesKey", ""),
                    bundle.getBoolean("isJalvafenKey"));
        }
    }

    public abstract void onSuccess(String identifier, int retailerId, int cardId, boolean isJalvafen);

    public abstract void onError(String identifier, int retailerId, String message, boolean isJalvafen);
}
