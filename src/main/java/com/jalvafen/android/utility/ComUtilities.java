/*
 * Builds and sends the app's requests to its REST server through static methods that hold no
 * instance state. Each request method picks a path constant, turns it into a full address with
 * getHttpUrl, collects its parameters as name-value pairs, and hands address, pairs and listener
 * to an HttpGetTask, HttpPostTask or HttpDeleteTask. The session token goes with every request
 * except register, the two logins and the two password calls. For posts the token is appended to
 * the address by addGetParameters, so the body carries only the form fields; for gets and deletes
 * it is passed to the task with the other pairs. Request methods return nothing, and results reach
 * the caller only through the ServerResponseListener it supplies.
 */
package com.jalvafen.android.utility;

import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.enums.ServerSort;
import com.jalvafen.android.httprequests.HttpDeleteTask;
import com.jalvafen.android.httprequests.HttpGetTask;
import com.jalvafen.android.httprequests.HttpPostTask;
import com.jalvafen.android.listeners.ServerResponseListener;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ComUtilities {
	private static final String scheme = "https";
	/**
	 * Character set handed to URLEncodedUtils.format when addGetParameters encodes query pairs.
	 */
	private static final String encoding = "utf-8";
	private static final String serverBase = "app.jalvafen.com/index.php/v2";
	
	/**
	 * Every request that carries the session token puts it under this name, through getTokenNVP.
	 */
	private static final String tokenKey = "token";
	/**
	 * Paged requests send this with defaultLimitValue; only the skip value changes from one call
	 * to the next.
	 */
	private static final String limitKey = "limit";
	private static final String skipKey = "skip";
	private static final String emailKey = "email";
	private static final String deviceTokenKey = "device_token";
	private static final String passwordKey = "password";
	private static final String codeKey = "code";
	private static final String facebookTokenKey = "facebookToken";
	private static final String addressKey = "address";
	private static final String cityKey = "city";
	private static final String postalKey = "postal";
	private static final String phonenrKey = "phonenr";
	private static final String queryKey = "query";
	private static final String sortKey = "sort";
	private static final String priceMinKey = "priceMin";
	private static final String priceMaxKey = "priceMax";
	private static final String retailerIdKey = "retailerId";
	private static final String categoryIdKey = "categoryId";
	private static final String ratingKey = "rating";
	/**
	 * getRetailers sends this as "0" when only real retailers are wanted and as "1" otherwise.
	 */
	private static final String allKey = "all";
	private static final String includeKey = "include";
	private static final String voucherIdKey = "voucherId";
	private static final String nameKey = "name";
	private static final String productIdKey = "productId";
	private static final String productNameKey = "productName";
	private static final String amountKey = "amount";
	private static final String priceKey = "price";
	private static final String parentIdKey = "parentId";
	private static final String usedByRetailerIdKey = "usedByRetailerId";
	private static final String noteKey = "note";
	private static final String savedKey = "saved";
	/**
	 * addCard and editCard both send the card's bar code under this name, while editCard and
	 * removeCard put the numeric card id into the path.
	 */
	private static final String cardIdKey = "cardId";
	private static final String favoriteKey = "favorite";
	
	/**
	 * Page size sent by every paged request in this class; callers cannot override it.
	 */
	private static final String defaultLimitValue = "30";
	/**
	 * Sent as usedByRetailerId when categories are requested with no parent or retailer filter.
	 */
	private static final String categoryUsedByRetailerIdAny = "any";
	
	private static final String registerPath = "/consumer/register";
    private static final String loginPath = "/consumer/login";
    private static final String facebookLoginPath = "/consumer/login/facebook";
    private static final String consumerPath = "/consumer";
    private static final String searchPath = "/consumer/search";
    private static final String vouchersPath = "/consumer/vouchers";
    private static final String campaignsPath = "/consumer/campaigns";
    private static final String offerPath = "/consumer/offers";
    private static final String offerCarouselPath = "/consumer/offers/carousel";
    private static final String categoriesPath = "/consumer/categories";
    private static final String offerListPath = "/consumer/offers/list";
    private static final String offerSearchPath = "/consumer/search/offers";
    private static final String offerRatingPath = "/rating";
    private static final String receiptListPath = "/consumer/receipts/list";
    private static final String receiptPath = "/consumer/receipts";
    private static final String receiptSearchPath = "/consumer/search/receipts";
    /**
     * Query name sent with an empty value by getAllReceipts and searchReceipts.
     */
    private static final String receiptsNoMapKey = "nomap";
    private static final String retailerListPath = "/consumer/retailers/list";
    private static final String retailerGetPath = "/consumer/retailers/get";
    private static final String retailerPath = "/consumer/retailers";
    private static final String retailerFollowPath = "/consumer/retailers/follow";
    private static final String forgetPasswordPath = "/consumer/password/forget";
    private static final String resetPasswordPath = "/consumer/password/reset";
    private static final String updateDeviceTokenPath = "/consumer/login/updateDeviceToken";
    private static final String cardAddPath = "/consumer/cards/add";
    private static final String cardListPath = "/consumer/cards/list";
    private static final String cardPath = "/consumer/cards";
    /**
     * Appended after getSpecificCardPath, so card "12" gives "/consumer/cards/12/points".
     */
    private static final String cardPointsSub = "/points";
    private static final String cardRemoveSub = "/remove";
    private static final String editProfilePath = "/consumer/profile/edit";
    private static final String passwordPath = "/consumer/password";
    private static final String ordersPath = "/consumer/orders";
    /**
     * Ends in a slash because getImageUrl concatenates the numeric id directly after it.
     */
    private static final String imagesPath = "/images/";
    
    /**
     * The whole form body comes from Consumer.toNameValuePairArray; no token is added, since the
     * account does not exist yet.
     */
    public static void register(Consumer consumer, ServerResponseListener listener){
    	String url = getHttpUrl(registerPath);
    	
    	HttpPostTask httpPostTask = new HttpPostTask(url, listener);
    	
    	httpPostTask.execute(consumer.toNameValuePairArray());
    }

    /**
     * Posts email and password as form fields with no token; the listener receives whatever the
     * server answers.
     */
    public static void login(String email, String password, ServerResponseListener listener){
    	final NameValuePair[] nvp = {new BasicNameValuePair(emailKey, email),
    		new BasicNameValuePair(passwordKey, password)};
    		
    	String url = getHttpUrl(loginPath);
    	HttpPostTask httpPostTask = new HttpPostTask(url, listener);
    	
    	httpPostTask.execute(nvp);
    }
	
    public static void editProfile(String token, String address, String city, String postal, String phonenr, ServerResponseListener listener) {
    	NameValuePair[] list = {new BasicNameValuePair(addressKey, address),
    			new BasicNameValuePair(cityKey, city),
    			new BasicNameValuePair(postalKey, postal),
    			new BasicNameValuePair(phonenrKey, phonenr)};
    	
    	String url = getHttpUrl(editProfilePath);
    	// The profile fields go in the post body, and the token goes into the address query
    	// instead.
    	url = addGetParameters(url, getTokenNVP(token));
    	HttpPostTask httpPostTask = new HttpPostTask(url, listener);
    	
    	httpPostTask.execute(list);
    }
    
    public static void loginWithFacebook(String facebookToken, ServerResponseListener listener) {
    	NameValuePair[] list = {new BasicNameValuePair(facebookTokenKey, facebookToken)};
    	
    	String url = getHttpUrl(facebookLoginPath);
    	HttpPostTask httpPostTask = new HttpPostTask(url, listener);
    	
    	httpPostTask.execute(list);
    }
    
    /**
     * Associates deviceToken with the signed-in account; the session token goes in the address and
     * the device token in the body.
     */
    public static void updateDeviceToken(String token, String deviceToken, ServerResponseListener listener) {    	
    	NameValuePair[] list = {new BasicNameValuePair(deviceTokenKey, deviceToken)};
    	
    	String url = getHttpUrl(updateDeviceTokenPath);
        	url = addGetParameters(url, getTokenNVP(token));
    	HttpPostTask httpPostTask = new HttpPostTask(url, listener);
    	
    	httpPostTask.execute(list);
    }
    
    /*
     * Card related methods
     */
    
    public static void addCard(String token, int retailerId, String cardBarCode, ServerResponseListener listener){
    	NameValuePair[] list = {new BasicNameValuePair(retailerIdKey, String.valueOf(retailerId)),
    			new BasicNameValuePair(cardIdKey, cardBarCode)};
    	
    	String url = getHttpUrl(cardAddPath);
    	url = addGetParameters(url, getTokenNVP(token));
    	HttpPostTask httpPostTask = new HttpPostTask(url, listener);
    	
    	httpPostTask.execute(list);
    }
    
    public static void getPoints(String token, int retailerId, String cardId, ServerResponseListener listener) {
    	// Builds the address from the card id alone; the retailerId argument is not sent anywhere.
    	String url = getHttpUrl(getSpecificCardPath(cardId) + cardPointsSub);
    	HttpGetTask httpGetTask = new HttpGetTask(url, listener);
    	
    	httpGetTask.execute(getTokenNVP(token));
    }
    
    public static void getCards(String token, ServerResponseListener listener){
    	String url = getHttpUrl(cardListPath);
    	HttpGetTask httpGetTask = new HttpGetTask(url, listener);
    	
    	httpGetTask.execute(getTokenNVP(token));
    }
    
    /**
     * The numeric cardId selects the card in the path, while cardBarCode, the favorite flag ("1"
     * for true, "0" for false) and note are posted as the new values.
     */
    public static void editCard(String token, int cardId, String cardBarCode, boolean favorite, String note, ServerResponseListener listener){
    	NameValuePair[] list = {new BasicNameValuePair(cardIdKey, cardBarCode),
    			new BasicNameValuePair(favoriteKey, favorite ? "1" : "0"),
    			new BasicNameValuePair(noteKey, note)};
    	
    	String url = getHttpUrl(getSpecificCardPath(String.valueOf(cardId)));
    	url = addGetParameters(url, getTokenNVP(token));
    	HttpPostTask httpPostTask = new HttpPostTask(url, listener);
    	
    	httpPostTask.execute(list);
    }
    
    /**
     * Sends a delete to the card's own path, for example "/consumer/cards/12", with the token
     * passed to the task.
     */
    public static void removeCard(String token, String cardId, ServerResponseListener listener){
    	String url = getHttpUrl(getSpecificCardPath(cardId));
    	HttpDeleteTask httpDeleteTask = new HttpDeleteTask(url, listener);
    	
    	httpDeleteTask.execute(getTokenNVP(token));
    }
    
    private static String getSpecificCardPath(String cardId) {
    	return cardPath + "/" + cardId;
    }
    
    /*
     * Offer Carousel/promoted offers methods
     */
    
    public static void getOfferCarousel(String token, ServerResponseListener listener){
    	getOfferCarousel(listener, getTokenNVP(token));
    }
    
    /**
     * Same request with the carousel restricted by retailerId, sent in decimal form.
     */
    public static void getOfferCarousel(String token, int retailerId, ServerResponseListener listener){
        NameValuePair[] list = {getTokenNVP(token),
        new BasicNameValuePair(retailerIdKey, String.valueOf(retailerId))};
    	
    	getOfferCarousel(listener, list);	
    }
    
    public static void getOfferCarouselItem(String token, int offerCarouselId, ServerResponseListener listener) {
    	String url = getHttpUrl(offerCarouselPath + "/" + offerCarouselId);
    	HttpGetTask httpGetTask = new HttpGetTask(url, listener);
    	
    	httpGetTask.execute(getTokenNVP(token));
    }
    
    /**
     * Equivalent to the four-argument form with both filters null: the token plus
     * usedByRetailerId=any.
     */
    public static void getCategories(String token, ServerResponseListener listener){
    	NameValuePair[] list = {getTokenNVP(token),
    	new BasicNameValuePair(usedByRetailerIdKey, categoryUsedByRetailerIdAny)};
    	
    	getCategories(listener, list);
    }
    
    /**
     * Passes a null retailerId, so the result depends only on whether parentId is null.
     */
    public static void getCategories(String token, String parentId, ServerResponseListener listener){
    	getCategories(token, parentId, null, listener);
    }

    /**
     * Sends the token and at most one filter. Both filters null sends usedByRetailerId=any. A
     * non-null parentId wins and sends parentId, even when retailerId is also set. Otherwise
     * retailerId is sent as usedByRetailerId.
     */
    public static void getCategories(String token, String parentId, String retailerId, ServerResponseListener listener){
    	NameValuePair[] list;
    			
    	if (parentId == null && retailerId == null){
        	list = new NameValuePair[] {getTokenNVP(token),
                        	new BasicNameValuePair(usedByRetailerIdKey, categoryUsedByRetailerIdAny)};
    	} else if (parentId != null){
    		list = new NameValuePair[] {getTokenNVP(token),
            		new BasicNameValuePair(parentIdKey, parentId)};
    	} else if (retailerId != null){
    		list = new NameValuePair[] {getTokenNVP(token),
                    	new BasicNameValuePair(usedByRetailerIdKey, retailerId)};
    	} else {
    		list = new NameValuePair[] {getTokenNVP(token),
                        new BasicNameValuePair(parentIdKey, parentId),
                        new BasicNameValuePair(usedByRetailerIdKey, retailerId)};
    	}
    	
    	getCategories(listener, list);
    }
    
    /**
     * Shared by both public carousel methods, so the path and task type are chosen in one place
     * and the callers decide only which pairs go along.
     */
    private static void getOfferCarousel(ServerResponseListener listener, NameValuePair... pairs){
        
        String url = getHttpUrl(offerCarouselPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);

        httpGetTask.execute(pairs);
    }
    
    /**
     * Shared by the public category methods; every pair it receives goes unchanged to an
     * HttpGetTask on the categories path.
     */
    private static void getCategories(ServerResponseListener listener, NameValuePair... pairs){
        
        String url = getHttpUrl(categoriesPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);

        httpGetTask.execute(pairs);
    }
    
    
    /*
     * Offer methods
     */
    
    public static void getOffer(String token, int offerId, ServerResponseListener listener){
    	// The offer id goes into the path, for example "/consumer/offers/42", and only the token
    	// is sent as a pair.
    	String url = getHttpUrl(offerPath + "/" + offerId);
    	HttpGetTask httpGetTask = new HttpGetTask(url, listener);

        httpGetTask.execute(getTokenNVP(token));
    }
    
    /**
     * Sizes the array exactly so that no slot is left null: three fixed pairs (token, limit, skip)
     * plus one for each non-null option.
     */
    public static void getOfferList(String token, int skip, ServerSort sort, String priceMin, String priceMax, ServerResponseListener listener){
    	
    	NameValuePair[] list;
    	String sortString = null;
    	int size = 3;
    	
    	if (sort != null) {
    		sortString = sort.toString();
    	}
    	
    	if (sortString != null) {size++;}
    	if (priceMin != null) {size++;}
    	if (priceMax != null) {size++;}
    	
    	list = new NameValuePair[size];
    	list[0] = getTokenNVP(token);
    	list[1] = new BasicNameValuePair(limitKey, defaultLimitValue);
    	list[2] = new BasicNameValuePair(skipKey, String.valueOf(skip));
    	
    	// pos starts at the last fixed index, and each present option takes the next slot, in the
    	// order sort, priceMin, priceMax. With only priceMin given, size is 4 and priceMin lands
    	// at index 3.
    	int pos = 2;
    	if (sortString != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(sortKey, sortString);
    	}

    	if (priceMin != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMinKey, priceMin);
    	}

    	if (priceMax != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMaxKey, priceMax);
    	}
    	
    	getOfferList(listener, list);
    }
    
    /**
     * Same construction as the overload above, with retailerId added as a fourth fixed pair, so
     * optional pairs start at index 4.
     */
    public static void getOfferList(String token, int retailerId, int skip, ServerSort sort, String priceMin, String priceMax, ServerResponseListener listener){
    	
    	NameValuePair[] list;
    	String sortString = null;
    	int size = 4;
    	
    	if (sort != null) {
    		sortString = sort.toString();
    	}
    	
    	if (sortString != null) {size++;}
    	if (priceMin != null) {size++;}
    	if (priceMax != null) {size++;}
    	
    	list = new NameValuePair[size];
    	list[0] = getTokenNVP(token);
    	list[1] = new BasicNameValuePair(retailerIdKey, String.valueOf(retailerId));
    	list[2] = new BasicNameValuePair(limitKey, defaultLimitValue);
    	list[3] = new BasicNameValuePair(skipKey, String.valueOf(skip));
    	
    	int pos = 3;
    	if(sortString != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(sortKey, sortString);
    	}

    	if (priceMin != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMinKey, priceMin);
    	}

    	if (priceMax != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMaxKey, priceMax);
    	}
    	
    	getOfferList(listener, list);
    }
    
    /**
     * Five fixed pairs, retailer and category both included; with sort and priceMax but no
     * priceMin, size is 7 and priceMax lands at index 6.
     */
    public static void getOfferList(String token, int retailerId, String category, int skip, ServerSort sort, String priceMin, String priceMax, ServerResponseListener listener){
    	
    	NameValuePair[] list;
    	String sortString = null;
    	int size = 5;
    	
    	if (sort != null) {
    		sortString = sort.toString();
    	}
    	
    	if (sortString != null) {size++;}
    	if (priceMin != null) {size++;}
    	if (priceMax != null) {size++;}
    	
    	list = new NameValuePair[size];
    	list[0] = getTokenNVP(token);
    	list[1] = new BasicNameValuePair(retailerIdKey, String.valueOf(retailerId));
    	list[2] = new BasicNameValuePair(categoryIdKey, category);
    	list[3] = new BasicNameValuePair(limitKey, defaultLimitValue);
    	list[4] = new BasicNameValuePair(skipKey, String.valueOf(skip));
    	
    	int pos = 4;
    	if (sortString != null){
    		pos++;
    		list[pos] = new BasicNameValuePair(sortKey, sortString);
    	}

    	if (priceMin != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMinKey, priceMin);
    	}

    	if (priceMax != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMaxKey, priceMax);
    	}
    	
    	getOfferList(listener, list);
    }
    
    /**
     * Filters by category without a retailer; the category string is sent as given under
     * categoryId.
     */
    public static void getOfferListCategory(String token, String category, int skip, ServerSort sort, String priceMin, String priceMax, ServerResponseListener listener){
    	
    	NameValuePair[] list;
    	String sortString = null;
    	int size = 4;
    	
    	if (sort != null) {
    		sortString = sort.toString();
    	}
    	
    	if (sortString != null) {size++;}
    	if (priceMin != null) {size++;}
    	if (priceMax != null) {size++;}

    	list = new NameValuePair[size];
    	list[0] = getTokenNVP(token);
    	list[1] = new BasicNameValuePair(categoryIdKey, category);
    	list[2] = new BasicNameValuePair(limitKey, defaultLimitValue);
    	list[3] = new BasicNameValuePair(skipKey, String.valueOf(skip));
    	
    	int pos = 3;
    	if (sortString != null){
    		pos++;
    		list[pos] = new BasicNameValuePair(sortKey, sortString);
    	}

    	if (priceMin != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMinKey, priceMin);
    	}

    	if (priceMax != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMaxKey, priceMax);
    	}
    	
    	getOfferList(listener, list);
    }
    
    /**
     * Every offer-list variant ends here, so all of them hit the offers/list path with whatever
     * pairs they built.
     */
    private static void getOfferList(ServerResponseListener listener, NameValuePair... pairs){
        
        String url = getHttpUrl(offerListPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);

        httpGetTask.execute(pairs);
    }
    
    /**
     * Builds the same kind of exactly sized array as getOfferList, but with the query as the
     * second fixed pair, and sends it to the offer search path.
     */
    public static void searchOffers(String token, int skip, String queryString, ServerSort sort, String priceMin, String priceMax,
    		ServerResponseListener listener) {
    	
    	NameValuePair[] list;
    	String sortString = null;
    	int size = 4;
    	
    	if (sort != null) {
    		sortString = sort.toString();
    	}
    	
    	if (sortString != null) {size++;}
    	if (priceMin != null) {size++;}
    	if (priceMax != null) {size++;}

    	list = new NameValuePair[size];
    	list[0] = getTokenNVP(token);
    	list[1] = new BasicNameValuePair(queryKey, queryString);
    	list[2] = new BasicNameValuePair(limitKey, defaultLimitValue);
    	list[3] = new BasicNameValuePair(skipKey, String.valueOf(skip));

    	int pos = 3;
    	if (sortString != null){
    		pos++;
    		list[pos] = new BasicNameValuePair(sortKey, sortString);
    	}

    	if (priceMin != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMinKey, priceMin);
    	}

    	if (priceMax != null) {
    		pos++;
    		list[pos] = new BasicNameValuePair(priceMaxKey, priceMax);
    	}
    	
        String url = getHttpUrl(offerSearchPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);
        
        httpGetTask.execute(list);
    }
    
    /**
     * rating=1 is always sent as a fixed fifth pair, and sort is the only optional one, so the
     * array holds 5 or 6 pairs.
     */
    public static void searchSavedOffers(String token, int skip, String queryString, ServerSort sort, ServerResponseListener listener) {
    	
    	NameValuePair[] list;
    	String sortString = null;
    	int size = 5;
    	
    	if (sort != null) {
    		sortString = sort.toString();
    	}
    	
    	if (sortString != null) {size++;}

    	list = new NameValuePair[size];
    	list[0] = getTokenNVP(token);
    	list[1] = new BasicNameValuePair(queryKey, queryString);
    	list[2] = new BasicNameValuePair(limitKey, defaultLimitValue);
    	list[3] = new BasicNameValuePair(skipKey, String.valueOf(skip));
    	list[4] = new BasicNameValuePair(ratingKey, "1");

    	int pos = 4;
    	if (sortString != null){
    		pos++;
    		list[pos] = new BasicNameValuePair(sortKey, sortString);
    	}

    	
        String url = getHttpUrl(offerSearchPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);
        
        httpGetTask.execute(list);
    }
    
    /**
     * followedRetailers is sent unchanged as one retailerId value, and rating is sent as the
     * literal "0, 1"; the caller must format the retailer list as the server expects it.
     */
    public static void getOfferFollowedList(String token, String followedRetailers, int skip, ServerResponseListener listener){
        String url = getHttpUrl(offerListPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);
               
        httpGetTask.execute(getTokenNVP(token), new BasicNameValuePair(ratingKey, "0, 1"),
        		new BasicNameValuePair(retailerIdKey, followedRetailers),
        		new BasicNameValuePair(limitKey, defaultLimitValue),
        		new BasicNameValuePair(skipKey, String.valueOf(skip)));
    }
    
    public static void rateOffer(String token, int offerId, int rating, ServerResponseListener listener){
    	// getOfferRatingUrl already returns a full URL. For offer 42 it ends in
    	// "/consumer/offers/42/rating", and the token is then added to that URL's query.
    	String url = getOfferRatingUrl(offerId);
    	url = addGetParameters(url, getTokenNVP(token));
    	HttpPostTask httpPostTask = new HttpPostTask(url, listener);
    	
    	// The rating is the only body field; the offer id is carried by the path.
    	final NameValuePair nvp = new BasicNameValuePair(ratingKey, String.valueOf(rating));
    	
    	httpPostTask.execute(nvp);
    }
    
    /**
     * Asks the search path for offers rated 1, with no query pair; the array holds four fixed
     * pairs plus sort when it is given.
     */
    public static void getRatedOffers(String token, int skip, ServerSort sort, ServerResponseListener listener){
    	NameValuePair[] list;
    	String sortString = null;
    	int size = 4;
    
    	if (sort != null) {
    		sortString = sort.toString();
    	}
    	
    	if (sortString != null) {size++;}

    	list = new NameValuePair[size];
    	list[0] = getTokenNVP(token);
    	list[1] = new BasicNameValuePair(limitKey, defaultLimitValue);
    	list[2] = new BasicNameValuePair(skipKey, String.valueOf(skip));
    	list[3] = new BasicNameValuePair(ratingKey, "1");
    	
    	int pos = 3;
    	if (sortString != null){
    		pos++;
    		list[pos] = new BasicNameValuePair(sortKey, sortString);
    	}
    	
        String url = getHttpUrl(offerSearchPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);
        
        httpGetTask.execute(list);
    }
    
    /**
     * Builds "/consumer/offers/<id>/rating" under the same base as every other request.
     */
    private static String getOfferRatingUrl(int offerId) {
    	return getHttpUrl(offerPath + "/" + offerId + offerRatingPath);
    }
    
    /*
     * Receipt methods
     */
    
    public static void getAllReceipts(String token, ServerResponseListener listener){
    	// Lists receipts with only the token and the nomap pair; no paging pairs are sent.
    	String url = getHttpUrl(receiptListPath);
    	HttpGetTask httpGetTask = new HttpGetTask(url, listener);
    	
    	httpGetTask.execute(getTokenNVP(token), new BasicNameValuePair(receiptsNoMapKey, ""));
    }
    
    public static void getReceipt(String token, int receiptId, ServerResponseListener listener){
    	String url = getHttpUrl(receiptPath + "/" + receiptId);
    	HttpGetTask httpGetTask = new HttpGetTask(url, listener);
    	
    	httpGetTask.execute(getTokenNVP(token));
    }
    
    /**
     * Same nomap pair as getAllReceipts, plus the search text under query.
     */
    public static void searchReceipts(String token, String query, ServerResponseListener listener){
    	String url = getHttpUrl(receiptSearchPath);
    	HttpGetTask httpGetTask = new HttpGetTask(url, listener);
    	
    	httpGetTask.execute(getTokenNVP(token), new BasicNameValuePair(queryKey, query),
    			new BasicNameValuePair(receiptsNoMapKey, ""));
    }
    
    
    /*
     * Retailer methods
     */
    
    public static void getAllRetailers(String token, ServerResponseListener listener){
    	// Passes false, which getRetailers sends as all=1.
    	getRetailers(token, false, listener);
    }

    /**
     * Passes true, which getRetailers sends as all=0.
     */
    public static void getRealRetailers(String token, ServerResponseListener listener){
    	getRetailers(token, true, listener);
    }

    public static void getRetailers(String token, boolean onlyRealRetailers, ServerResponseListener listener){
        String url = getHttpUrl(retailerListPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);

        // The flag is inverted on the wire: onlyRealRetailers true becomes all=0, and false
        // becomes all=1.
        httpGetTask.execute(getTokenNVP(token), new BasicNameValuePair(allKey, onlyRealRetailers ? "0" : "1"));
    	
    }
    
    public static void getRetailer(String token, int retailerId, ServerResponseListener listener){
    	String url = getHttpUrl(retailerGetPath + "/" + retailerId);
    	HttpGetTask httpGetTask = new HttpGetTask(url, listener);
    	
    	httpGetTask.execute(getTokenNVP(token));
    }
    
    /**
     * Posts with no body pairs, so the token in the query and the retailer id in the path are all
     * the server receives.
     */
    public static void followRetailer(String token, int retailerId, ServerResponseListener listener){
    	String url = getFollowRetailerUrl(retailerId);
    	url = addGetParameters(url, getTokenNVP(token));
    	HttpPostTask httpPostTask = new HttpPostTask(url, listener);
    	
    	httpPostTask.execute();
    }
    
    /**
     * Uses the same address as followRetailer but with a delete, and passes the token to the task
     * rather than putting it on the address.
     */
    public static void unfollowRetailer(String token, int retailerId, ServerResponseListener listener){
    	String url = getFollowRetailerUrl(retailerId);
    	HttpDeleteTask httpDeleteTask = new HttpDeleteTask(url, listener);
    	
    	httpDeleteTask.execute(getTokenNVP(token));
    }
    
    private static String getFollowRetailerUrl(int retailerId) {
    	return getHttpUrl(retailerFollowPath + "/" + retailerId);
    }
    
    
    /*
     * Password methods
     */
    
    public static void sendForgotPassword(String emailAddress, ServerResponseListener listener){
        // No token is sent: the email address alone is the only input the request carries.
        String url = getHttpUrl(forgetPasswordPath);
        HttpPostTask httpPostTask = new HttpPostTask(url, listener);

        httpPostTask.execute(new BasicNameValuePair(emailKey, emailAddress));
    }
    
    /**
     * Posts the email, the code and the new password together in one body, with no session token.
     */
    public static void resetPassword(String emailAddress, String code, String newPassword, ServerResponseListener listener){
        String url = getHttpUrl(resetPasswordPath);
        HttpPostTask httpPostTask = new HttpPostTask(url, listener);

        httpPostTask.execute(new BasicNameValuePair(emailKey, emailAddress),
        		new BasicNameValuePair(codeKey, code),
        		new BasicNameValuePair(passwordKey, newPassword));
    }


    /*
     * Voucher methods
     */

	public static void getVouchers(String token, int skip, ServerSort sort, ServerResponseListener listener) {
        // The array has 5 slots when a sort is given and 4 otherwise, so no slot is left null.
        String sortString = null;
        NameValuePair[] pairs;

        if(sort != null){
            sortString = sort.toString();
        }

        if (sortString != null) {
            pairs = new NameValuePair[5];
        } else {
            pairs = new NameValuePair[4];
        }

        pairs[0] = getTokenNVP(token);
        pairs[1] = new BasicNameValuePair(limitKey, defaultLimitValue);
        pairs[2] = new BasicNameValuePair(skipKey, String.valueOf(skip));
        // One pair whose value lists two includes separated by a comma, not two separate pairs.
        pairs[3] = new BasicNameValuePair(includeKey, "retailer,voucherTemplate");

        if(sortString != null){
            pairs[4] = new BasicNameValuePair(sortKey, sortString);
        }

        String url = getHttpUrl(vouchersPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);

        httpGetTask.execute(pairs);
	}

	/**
	 * Fetches one voucher by id in the path and asks for the same two includes as the list call.
	 */
	public static void getVoucher(String token, int voucherId, ServerResponseListener listener) {
        String url = getVoucherUrl(voucherId);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);

        NameValuePair[] pairs;

        pairs = new NameValuePair[2];

        pairs[0] = getTokenNVP(token);
        pairs[1] = new BasicNameValuePair(includeKey, "retailer,voucherTemplate");

        httpGetTask.execute(pairs);
	}
	
	private static String getVoucherUrl(int id) {
		return getHttpUrl(vouchersPath + "/" + id);
	}
	
    /*
     * Campaign methods
     */
	
	public static void getCampaigns(String token, int skip, ServerSort sort, ServerResponseListener listener) {
        // Built like getVouchers, but the include value names only the retailer.
        String sortString = null;
        NameValuePair[] pairs;

        if(sort != null){
            sortString = sort.toString();
        }

        if (sortString != null) {
            pairs = new NameValuePair[5];
        } else {
            pairs = new NameValuePair[4];
        }

        pairs[0] = getTokenNVP(token);
        pairs[1] = new BasicNameValuePair(limitKey, defaultLimitValue);
        pairs[2] = new BasicNameValuePair(skipKey, String.valueOf(skip));
        pairs[3] = new BasicNameValuePair(includeKey, "retailer");

        if(sortString != null){
            pairs[4] = new BasicNameValuePair(sortKey, sortString);
        }

        String url = getHttpUrl(campaignsPath);
        HttpGetTask httpGetTask = new HttpGetTask(url, listener);

        httpGetTask.execute(pairs);
	}
	
	/**
	 * All order fields are posted as the strings given, with no conversion or check; the token
	 * goes on the address through addGetParameters.
	 */
	public static void sendOrderForm(String token, String retailerId, String name, String address, String email, 
			String productId, String productName, String amount, String price, ServerResponseListener listener){
		
		NameValuePair[] pairs = new NameValuePair[]{   new BasicNameValuePair(retailerIdKey, retailerId),
			    								new BasicNameValuePair(nameKey, name),
			    								new BasicNameValuePair(addressKey, address),
			    								new BasicNameValuePair(emailKey, email),
			    								new BasicNameValuePair(productIdKey, productId),
			    								new BasicNameValuePair(productNameKey, productName),
			    								new BasicNameValuePair(amountKey, (amount)),
			    								new BasicNameValuePair(priceKey, price)};
		        
		String url = getHttpUrl(ordersPath);
        url = addGetParameters(url, getTokenNVP(token));
        
        HttpPostTask httpPostTask = new HttpPostTask(url, listener);

        httpPostTask.execute(pairs);
		
	}
	
	
	/**
	 * The address of an image by its id, on the same server as the API.
	 */
	public static String getImageUrl(int imageId) {
		// Image id 7 gives the base address followed by "/images/7"; the result is null if
		// getHttpUrl fails.
		return getHttpUrl(imagesPath + imageId);
	}

	/*
	 * Methods for data creation etc.
	 */
	private static String addGetParameters(String url, NameValuePair... pair) {
		// Wraps the varargs in a fixed-size list view so both overloads share one encoder.
		return addGetParameters(url, Arrays.asList(pair));
	}
	
	private static String addGetParameters(String url, List<NameValuePair> list) {
		// Adds "?" only when the address does not already end with one. Any query already present
		// is not detected, so the caller must pass an address without one.
		if (!url.endsWith("?")){
			url += "?";
		}
		
		// Pairs are joined with "&" and form-encoded in UTF-8; token "a b" on
		// ".../consumer/orders" gives ".../consumer/orders?token=a+b".
		url += URLEncodedUtils.format(list, encoding);
		return url;
	}
	
	/**
	 * Every request that carries the session token builds its pair here, so the name stays the
	 * same across all endpoints.
	 */
	private static NameValuePair getTokenNVP(String token){
		return new BasicNameValuePair(tokenKey, token);
	}
	
	private static String getHttpUrl(String path) {
		String fullUrl = null;
		
		try {
			// A URI built from the path component alone quotes characters that are not allowed in
			// a path, such as spaces, before the path is joined to the base.
			URI uri = new URI(null, null, path, null);
			// The base string is concatenated with the path, not resolved against it, so
			// "/consumer/cards/list" becomes ".../index.php/v2/consumer/cards/list" and the base
			// must not end in a slash.
			fullUrl = new URL(System.getProperty("jalvafen.api", scheme + "://" + serverBase) + uri).toString();
		} catch (URISyntaxException | MalformedURLException e) {
			// an invalid URL yields null
		}
		
		// Null when either the path or the combined address cannot be parsed; callers pass the
		// result on without checking it.
		return fullUrl;
	}


}
