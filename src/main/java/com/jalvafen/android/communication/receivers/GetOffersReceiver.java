/*
 * Receives offer lists from the get-offers service, filtered by list type and search term, and
 * parses each list according to its type. The list type is kept as the enum ordinal, with -1 as
 * the no-filter value. The public constructors pass through private int-based ones down to the two
 * that call the superclass. doReceive maps the int in "typeKey" back to an OfferListType, parses
 * carousels with OfferCarousel and every other type with Offer, and reports the type and search
 * term with the result.
 */
package com.jalvafen.android.communication.receivers;

import android.content.Context;
import android.os.Bundle;

import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.enums.OfferListType;

public abstract class GetOffersReceiver extends JalvafenReceiver {

    private int requestType;
    private String searchTerm;

    public GetOffersReceiver() {
        this(-1);
    }

    public GetOffersReceiver(boolean unregisterOnReceive) {
        this(-1, unregisterOnReceive);
    }

    public GetOffersReceiver(OfferListType requestType) {
        this(requestType.ordinal());
    }

    public GetOffersReceiver(OfferListType requestType, boolean unregisterOnReceive) {
        this(requestType.ordinal(), unregisterOnReceive);
    }

    /**
     * The null resolves to the (int, String) constructor because null cannot be a boolean, so
     * GetOffersReceiver() becomes this(-1, null), with no search term.
     */
    private GetOffersReceiver(int requestType) {
        this(requestType, null);
    }

    private GetOffersReceiver(int requestType, boolean unregisterOnReceive) {
        this(requestType, null, unregisterOnReceive);
    }

    public GetOffersReceiver(OfferListType requestType, String searchTerm) {
        this(requestType.ordinal(), searchTerm);
    }

    public GetOffersReceiver(OfferListType requestType, String searchTerm, boolean unregisterOnReceive) {
        this(requestType.ordinal(), searchTerm, unregisterOnReceive);
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    /**
     * These constructors are private because the int must be an OfferListType ordinal or -1, and
     * public callers can only pass the enum.
     */
    private GetOffersReceiver(int requestType, String searchTerm) {
        super("com.jalvafen.android.communication.services.getoffersservice");
        this.requestType = requestType;
        this.searchTerm = searchTerm;
    }

    private GetOffersReceiver(int requestType, String searchTerm, boolean unregisterOnReceive) {
        super(unregisterOnReceive, "com.jalvafen.android.communication.services.getoffersservice");
        this.requestType = requestType;
        this.searchTerm = searchTerm;
    }

    protected boolean doAccept(Context context, Bundle bundle, String action) {
        // a request type of -1 accepts every offer list type
        return
                bundle != null &&
                        (requestType == -1 || requestType == bundle.getInt("typeKey")) &&
                        (searchTerm == null || bundle.getString("searchTermKey", "").equals(searchTerm));
    }

    protected void doReceive(Context context, Bundle bundle) {
        // The int is used as an index into values(), so it must be a valid ordinal; a missing
        // "typeKey" reads as 0 and picks the first constant.
        OfferListType type = OfferListType.values()[bundle.getInt("typeKey")];
        String searchTerm = bundle.getString("searchTermKey");
        if (bundle.getBoolean("reskey")) {
            switch (type) {
                case CAROUSEL:
                    onSuccess(OfferCarousel.getOfferCarouselsFromBundle(bundle.getBundle("mesKey")), type, searchTerm);
                    break;
                default:
                    onSuccess(Offer.getOffersFromBundle(bundle.getBundle("mesKey")), type, searchTerm);
                    break;
            }
        } else
            onError(bundle.getString("mesKey"), type, searchTerm);
    }

     public abstract void onSuccess(OfferAbstract[] offers, OfferListType type, String searchTerm);

    public abstract void onError(String message, OfferListType type, String searchTerm);
}
