/*
 * Fetches lists of offers on an IntentService worker thread and reports each outcome as a local
 * broadcast. There are four modes: a filtered list or search, a carousel, offers from followed
 * retailers, and saved offers. The static start methods encode the mode as an OfferListType
 * ordinal under TYPE_KEY, plus optional filters: retailer id, comma-joined category ids, search
 * term, skip count, ServerSort ordinal and price bounds as strings. onHandleIntent decodes these
 * and chooses the ComUtilities request from the mode and from which filters are present. The
 * FOLLOWED mode chains two requests, fetching retailers before offers. All replies end in
 * readResponse, which echoes the mode and the original search term so receivers can tell which
 * request a broadcast answers.
 */
package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.FilterPrice;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.enums.FilterSort;
import com.jalvafen.android.enums.OfferListType;
import com.jalvafen.android.enums.ServerSort;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOffersService extends IntentService {

    /**
     * Action of every broadcast this service sends. Receivers register for it through
     * LocalBroadcastManager.
     */
    public static final String NOTIFICATION = "com.jalvafen.android.communication.services.getoffersservice";

    /**
     * MESSAGE_KEY holds a Bundle on success and a String on failure. TYPE_KEY echoes the
     * OfferListType ordinal, and SEARCH_TERM_KEY is present only when a search term was given.
     */
    public static final String RESULT_KEY = "reskey";
    public static final String MESSAGE_KEY = "mesKey";
    public static final String TYPE_KEY = "typeKey";
    public static final String SEARCH_TERM_KEY = "searchTermKey";
    public static final String SORT_KEY = "sortKey";
    public static final String PRICE_MIN_KEY = "priceMin";
    public static final String PRICE_MAX_KEY = "priceMax";

    /**
     * categoryIdKey, skipRecordsKey and retailerIdKey are intent extras set only by this class's
     * start methods. The remaining keys name fields of the server's JSON replies.
     */
    private static final String categoryIdKey = "categoryId";
    private static final String skipRecordsKey = "skipRecords";
    private static final String errorMessageKey = "message";
    private static final String successKey = "success";
    private static final String retailerIdKey = "retailerId";
    private static final String retailersKey = "retailers";

    public GetOffersService() {
        super("GetOffersService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These are the "not given" markers: -1 for the type, Integer.MIN_VALUE for the retailer,
        // and null for the category list, search term, sort and prices. The skip count defaults to
        // 0, which is the first page.
        int typeInt = -1;

        int retailerId = Integer.MIN_VALUE;
        String categoryId = null;
        int skipRecords = 0;
        String searchTerm = null;
        ServerSort serverSort = null;
        String priceMin = null;
        String priceMax = null;

        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                typeInt = b.getInt(TYPE_KEY, -1);
                retailerId = b.getInt(retailerIdKey, Integer.MIN_VALUE);
                categoryId = b.getString(categoryIdKey);
                skipRecords = b.getInt(skipRecordsKey, 0);
                searchTerm = b.getString(SEARCH_TERM_KEY, null);
                if (b.containsKey(SORT_KEY)) {
                    // SORT_KEY stores a ServerSort ordinal written by startListService or
                    // startSavedService. It is decoded by indexing values(), so both sides must
                    // use the same enum order.
                    serverSort = ServerSort.values()[b.getInt(SORT_KEY)];
                }
                if (b.containsKey(PRICE_MIN_KEY)) {
                    priceMin = b.getString(PRICE_MIN_KEY);
                }
                if (b.containsKey(PRICE_MAX_KEY)) {
                    priceMax = b.getString(PRICE_MAX_KEY);
                }
            }
        }
        // Without a type the request cannot be routed, so a failure is broadcast with type -1
        // instead of a valid ordinal.
        if (typeInt == -1) {
            publishFailure(getString(R.string.no_offer_type),typeInt, searchTerm);
            return;
        }

        final String finalSearchTerm = searchTerm;
        // TYPE_KEY stores an ordinal, and indexing values() turns it back into the enum.
        final OfferListType type = OfferListType.values()[typeInt];
        ServerResponseListener responseListener = new ServerResponseListener() {
            @Override
            public void onResponse(ServerResponse response) {
                readResponse(type, response, finalSearchTerm);
            }
        };
        String token = PreferenceUtilities.getToken(getApplicationContext());

        switch (type) {
            default:
                // Retailer and or category and or a search term. The search takes no category, so
                // SearchArticleFragment's own filter keeps the categories of its search pages.
                if(retailerId != Integer.MIN_VALUE && categoryId != null) {
                    // The checks run in order and the first match wins. For example, retailer 5
                    // with categories "2,9" takes this call. Categories alone go to
                    // getOfferListCategory. Categories with a search term and no retailer skip
                    // both branches and end in searchOffers. A retailer without categories uses
                    // the retailer list, which sends no search term.
                    ComUtilities.getOfferList(token, retailerId, categoryId, skipRecords, serverSort, priceMin, priceMax, responseListener);
                }else if(categoryId != null && searchTerm == null){
                    ComUtilities.getOfferListCategory(token, categoryId, skipRecords, serverSort, priceMin, priceMax, responseListener);
                }else if (retailerId != Integer.MIN_VALUE) {
                    ComUtilities.getOfferList(token, retailerId, skipRecords, serverSort, priceMin, priceMax, responseListener);
                } else if (searchTerm == null) {
                    ComUtilities.getOfferList(token, skipRecords, serverSort, priceMin, priceMax, responseListener);
                } else {
                    ComUtilities.searchOffers(token, skipRecords, searchTerm, serverSort, priceMin, priceMax, responseListener);
                }
                break;
            case CAROUSEL:
                // A carousel is requested with or without a retailer. The public start methods for
                // it never set a category, search or sort.
                if (retailerId == Integer.MIN_VALUE) {
                    ComUtilities.getOfferCarousel(token, responseListener);
                } else {
                    ComUtilities.getOfferCarousel(token, retailerId, responseListener);
                }
                break;
            case FOLLOWED:
                // Followed offers take two requests: retailers first, then offers for the followed
                // ones, see readRetailerResponse.
                processGetOfferFollowedList(token, skipRecords, responseListener);
                break;
            case SAVED:
                // Saved offers use only the skip count, the sort and an optional search term.
                // Price filters are not sent for this mode.
                if (searchTerm == null) {
                    ComUtilities.getRatedOffers(token, skipRecords, serverSort, responseListener);
                } else {
                    ComUtilities.searchSavedOffers(token, skipRecords, searchTerm, serverSort, responseListener);
                }
                break;
        }
    }

    /**
     * Shared by every mode, including the second request of FOLLOWED. For a reply that is not OK,
     * the error body's "message" is broadcast, or the status message if the body cannot be read.
     */
    private void readResponse(OfferListType type, ServerResponse response, String originalSearchTerm) {
        if (!DataUtilities.isOk(response)) {
            try {
                publishFailure(new JSONObject(response.getMessage()).getString(errorMessageKey), type.ordinal(), originalSearchTerm);
            } catch (JSONException exception) {
                publishFailure(response.getStatusMessage(), type.ordinal(), originalSearchTerm);
            }
        } else {
            try {
                JSONObject obj = new JSONObject(response.getMessage());
                if (obj.getBoolean(successKey)) {
                    switch (type) {
                        case CAROUSEL:
                            // type.getKey() names the JSON array for this mode. Carousel replies
                            // are parsed as OfferCarousel items, and every other mode is parsed as
                            // Offer items.
                            publishSuccess(OfferCarousel.getOfferCarouselsFromJSON(obj.getJSONArray(type.getKey())), type.ordinal(), originalSearchTerm);
                            return;
                        default:
                            publishSuccess(Offer.getOffersFromJSON(obj.getJSONArray(type.getKey())), type.ordinal(), originalSearchTerm);
                            return;
                    }
                } else {
                    publishFailure(getString(R.string.error_internal_server), type.ordinal(), originalSearchTerm);
                    // Each success or server-failure path returns here. Execution reaches the
                    // parsing failure below only after one of the empty catch blocks has swallowed
                    // an exception.
                    return;
                }
            } catch (JSONException exception) {
            } catch (ParseException exception) {
            }
            // Covers both JSON and date parse errors from building the offers or carousels.
            publishFailure(getString(R.string.error_parsing), type.ordinal(), originalSearchTerm);
        }
    }

    /**
     * This is the first of the two FOLLOWED requests. The caller's listener is carried along so
     * that the second request's reply reaches readResponse with type FOLLOWED. The retailer
     * request reads the token from preferences again, and the token argument is kept for the offer
     * request.
     */
    private void processGetOfferFollowedList(final String token, final int skipRecords, ServerResponseListener listener) {
        ServerResponseListener responseListener = new ServerResponseListener() {
            @Override
            public void onResponse(ServerResponse response) {
                readRetailerResponse(token, skipRecords, listener, response);
            }
        };
        ComUtilities.getRealRetailers(PreferenceUtilities.getToken(getApplicationContext()), responseListener);
    }

    /**
     * Failures at this stage are broadcast as FOLLOWED with no search term, because that mode
     * never takes one.
     */
    private void readRetailerResponse(String token, int skipRecords, ServerResponseListener listener, ServerResponse response) {
        if (!DataUtilities.isOk(response)) {
            try {
                publishFailure(new JSONObject(response.getMessage()).getString(errorMessageKey), OfferListType.FOLLOWED.ordinal(), null);
            } catch (JSONException e) {
                publishFailure(response.getStatusMessage(), OfferListType.FOLLOWED.ordinal(), null);
            }
        } else {
            try {
                JSONObject obj = new JSONObject(response.getMessage());
                if (obj.getBoolean(successKey)) {
                    Retailer[] retailers = Retailer.getRetailersFromJSON(obj.getJSONArray(retailersKey));
                    ArrayList<String> followedRetailers = new ArrayList<>();
                    String followIds = "";
                    // Collects the ids of the retailers marked as followed. A null or empty
                    // retailer array leaves the list empty.
                    if (retailers != null && retailers.length > 0) {
                        for (int i = 0; i < retailers.length; i++) {
                            if (retailers[i].isFollowing()) {
                                followedRetailers.add(String.valueOf(retailers[i].getId()));
                            }
                        }
                    }
                    // Joins the ids with commas; for example, followed ids 4 and 11 give "4,11".
                    // With no followed retailers the request still goes out with "".
                    for (String str : followedRetailers) {
                        followIds += str;
                        if (followedRetailers.indexOf(str) < followedRetailers.size() - 1) {
                            followIds += ",";
                        }
                    }
                    ComUtilities.getOfferFollowedList(token, followIds, skipRecords, listener);
                } else {
                    publishFailure(getString(R.string.error_internal_server), OfferListType.FOLLOWED.ordinal(), null);
                }
            } catch (JSONException exception) {
                publishFailure(getString(R.string.error_parsing), OfferListType.FOLLOWED.ordinal(), null);
            }
        }
    }

    /**
     * Failure broadcast. The search term is echoed only when non-null, so receivers of searches
     * can discard results for an outdated term.
     */
    private void publishFailure(String message, int type, String searchTerm) {
        Intent i = new Intent(NOTIFICATION);
        Bundle b = new Bundle();
        b.putBoolean(RESULT_KEY, false);
        b.putInt(TYPE_KEY, type);
        if (searchTerm != null) {
            b.putString(SEARCH_TERM_KEY, searchTerm);
        }
        b.putString(MESSAGE_KEY, message);
        i.putExtras(b);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Serializes the carousels into a Bundle and then shares the common success broadcast.
     */
    private void publishSuccess(OfferCarousel[] offerCarousels, int type, String searchTerm) {
        Bundle carouselsBundle = new Bundle();
        OfferCarousel.addOfferCarouselsToBundle(offerCarousels, carouselsBundle);
        publishSuccess(carouselsBundle, type, searchTerm);
    }

    /**
     * Serializes the offers into a Bundle and then shares the common success broadcast.
     */
    private void publishSuccess(Offer[] offers, int type, String searchTerm) {
        Bundle offersBundle = new Bundle();
        Offer.addOffersToBundle(offers, offersBundle);
        publishSuccess(offersBundle, type, searchTerm);
    }

    /**
     * Carries the flag, the type ordinal, the optional search term and the data Bundle, in the
     * same layout as publishFailure except for the type of MESSAGE_KEY.
     */
    private void publishSuccess(Bundle offersBundle, int type, String searchTerm) {
        Intent i = new Intent(NOTIFICATION);
        Bundle b = new Bundle();
        b.putBoolean(RESULT_KEY, true);
        b.putInt(TYPE_KEY, type);
        if (searchTerm != null) {
            b.putString(SEARCH_TERM_KEY, searchTerm);
        }
        b.putBundle(MESSAGE_KEY, offersBundle);
        i.putExtras(b);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    public static void startCarouselService(Context context) {
        startCarouselService(context, null);
    }

    /**
     * The int is boxed so the private overload can use null to mean "no retailer". The no-argument
     * version passes null, which only the Integer overload can accept.
     */
    public static void startCarouselService(Context context, int retailerId) {
        startCarouselService(context, Integer.valueOf(retailerId));
    }

    private static void startCarouselService(Context context, Integer retailerId) {
        Intent service = new Intent(context, GetOffersService.class);
        if (retailerId != null) {
            service.putExtra(retailerIdKey, retailerId);
        }
        service.putExtra(TYPE_KEY, OfferListType.CAROUSEL.ordinal());
        context.startService(service);
    }

    /**
     * Every public list entry point feeds the private startListService, passing null for the
     * filters it does not use. Each one sets type LIST.
     */
    public static void startListService(Context context, String searchTerm, int skipRecords, FilterSort sort, FilterPrice priceFilter) {
        startListService(context, null, null, searchTerm, Integer.valueOf(skipRecords), sort, priceFilter);
    }

    public static void startListService(Context context, int retailerId, int skipRecords, FilterSort sort, FilterPrice priceFilter) {
        startListService(context, Integer.valueOf(retailerId), null, null, Integer.valueOf(skipRecords), sort, priceFilter);
    }

    public static void startListService(Context context, int retailerId, ArrayList<Integer> categoryIds, int skipRecords, FilterSort sort, FilterPrice priceFilter) {
        startListService(context, Integer.valueOf(retailerId), categoryIds, null, Integer.valueOf(skipRecords), sort, priceFilter);
    }

    public static void startListCategoryService(Context context, ArrayList<Integer> categoryIds, int skipRecords, FilterSort sort, FilterPrice priceFilter) {
        startListService(context, null, categoryIds, null, Integer.valueOf(skipRecords), sort, priceFilter);
    }

    public static void startListCategoryService(Context context, ArrayList<Integer> categoryIds, String searchTerm, int skipRecords, FilterSort sort, FilterPrice priceFilter) {
        startListService(context, null, categoryIds, searchTerm, Integer.valueOf(skipRecords), sort, priceFilter);
    }

    /**
     * Only the non-null arguments become extras. An absent extra is then read back in
     * onHandleIntent as "not given".
     */
    private static void startListService(Context context, Integer retailerId, ArrayList<Integer> categoryIds, String searchTerm, Integer skipRecords, FilterSort sort, FilterPrice priceFilter) {
        Intent service = new Intent(context, GetOffersService.class);
        if (retailerId != null) {
            service.putExtra(retailerIdKey, retailerId);
        }
        if (categoryIds != null) {
            // Categories are joined with commas; for example, [2, 9] becomes "2,9". An empty list
            // still sends "".
            String idList = "";
            for (int i = 0; i < categoryIds.size(); i++) {
                idList += categoryIds.get(i).toString();
                if (i < categoryIds.size() - 1) {
                    idList += ",";
                }
            }
            service.putExtra(categoryIdKey, idList);
        }
        if(priceFilter != null){
            // The minimum price is always sent. The maximum is sent only below 501; for example, a
            // max of 500 sends "500", while a max of 501 or more sends nothing, so onHandleIntent
            // passes null.
            String priceMin = String.valueOf(priceFilter.getMinValue());
            String priceMax = null;
            if(priceFilter.getMaxValue() < 501){
                priceMax = String.valueOf(priceFilter.getMaxValue());
            }
            if(priceMin != null){
                service.putExtra(PRICE_MIN_KEY, priceMin);
            }
            if(priceMax != null){
                service.putExtra(PRICE_MAX_KEY, priceMax);
            }
        }
        if (searchTerm != null) {
            service.putExtra(SEARCH_TERM_KEY, searchTerm);
        }
        if (skipRecords != null) {
            service.putExtra(skipRecordsKey, skipRecords);
        }

        // A FilterSort that maps to no ServerSort leaves SORT_KEY out, and onHandleIntent then
        // passes a null sort.
        if (sort != null && sort.toServerSort() != null) {
            service.putExtra(SORT_KEY, sort.toServerSort().ordinal());
        }
        service.putExtra(TYPE_KEY, OfferListType.LIST.ordinal());
        context.startService(service);
    }

    /**
     * Sends only the type and an optional skip count. The retailers to use are looked up from the
     * server when the request is handled.
     */
    public static void startFollowedService(Context context, Integer skipRecords) {
        Intent service = new Intent(context, GetOffersService.class);
        service.putExtra(TYPE_KEY, OfferListType.FOLLOWED.ordinal());
        if (skipRecords != null) {
            service.putExtra(skipRecordsKey, skipRecords);
        }
        context.startService(service);
    }

    public static void startSavedService(Context context, Integer skipRecords, String searchTerm) {
        Intent service = new Intent(context, GetOffersService.class);
        service.putExtra(TYPE_KEY, OfferListType.SAVED.ordinal());
        // Saved offers are always requested with the DateRateMinus sort, whatever the caller
        // shows.
        service.putExtra(SORT_KEY, ServerSort.DateRateMinus.ordinal());
        if (searchTerm != null) {
            service.putExtra(SEARCH_TERM_KEY, searchTerm);
        }
        if (skipRecords != null) {
            service.putExtra(skipRecordsKey, skipRecords);
        }
        context.startService(service);
    }



}
