/*
 * Records app analytics events with the Keen client. Each public method gets a fresh map from
 * getMapAndInit, which first makes sure the static KeenClient singleton exists and then stamps the
 * map with the login token, the JalvafenID and the platform. The method adds its own fields and
 * queues the map under a named collection. The client is created lazily, so callers need no
 * separate setup step, but every event helper needs a Context to read resources and preferences.
 * Events are queued through queueEvent rather than sent directly.
 */
package com.jalvafen.android.utility;

import android.content.Context;
import android.os.Build;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Card;
import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.data.Retailer;

import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.KeenProject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

//Used to keep track of certain actions using Keen API
//see more about Keen here: https://keen.io/
public class KeenUtilities {

    //Format used for birthdates
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    //Collections are the equivalent of database tables
    private static final String collectionJalvafenIDView = "JalvafenID View";
    private static final String collectionRegistration = "Registration";
    private static final String collectionCardView = "Card View";
    private static final String collectionNonJalvafenCardView = "Non Jalvafen Card View";
    private static final String collectionProductView = "Product View";
    private static final String collectionProductSave = "Product Save";
    private static final String collectionRetailerView = "Retailer View";
    private static final String collectionCarouselItemView = "Carousel Item View";
    private static final String collectionNotificationOffersReceived = "Notification Offers: Received";
    private static final String collectionNotificationOffersOpened = "Notification Offers: Opened";
    private static final String collectionGeoTriggersOffersReceived = "Geotriggers Offers: Received";
    private static final String collectionGeoTriggersOffersOpened = "Geotriggers Offers: Opened";

    //Keys are the name of Objects
    private static final String tokenKey = "token";
    private static final String jalvafenIdKey = "jalvafenID";
    private static final String cardIdKey = "CardID";
    private static final String retailerIdKey = "RetailerID";
    private static final String consumerIdKey = "ConsumerID";
    private static final String isSavedKey = "IsSaved";
    private static final String productIdKey = "ProductID";
    private static final String deviceKey = "Device";
    private static final String manufacturerKey = "Manufacturer";
    private static final String nameKey = "Name";
    private static final String genderKey = "Gender";
    private static final String birthDateKey = "BirthDate";
    private static final String phoneKey = "Phone";
    private static final String addressKey = "Address";
    private static final String postalKey = "Postal";
    private static final String emailKey = "Email";
    private static final String timeKey = "Time";
    private static final String facebookKey = "Facebook";
    /**
     * Sent with every event so data from different platforms can share one collection.
     */
    private static final String platformKey = "platform";
    private static final String platform = "android";  //Android String

    //Puts a static instance of KeenClient if it does not exist
    //KeenClient is used to collect data with
    public static void initializeKeenClient(Context context) {
        // The isInitialized guard keeps the first client. getMapAndInit calls this before every
        // event, and later calls leave the existing singleton and its default project untouched.
        if (!io.keen.client.java.KeenClient.isInitialized()) {
            io.keen.client.java.KeenClient client = new AndroidKeenClientBuilder(context).build();
            // The project ID and write key come from string resources, so the target project is
            // switched there and not in code.
            String projectId = context.getString(R.string.keen_project_id);
            String writeKey = context.getString(R.string.keen_write_key);
            KeenProject project = new KeenProject(projectId, writeKey, null);

            // The default project is set before the client is registered globally, so every later
            // queueEvent call that names no project writes to this project.
            client.setDefaultProject(project);
            io.keen.client.java.KeenClient.initialize(client);
        }
    }

    //Open Card View
    public static void cardView(Context context, int retailerId) {
        // This overload records only the retailer ID in "Card View"; the Card overload below
        // writes to the non-Jalvafen collection instead.
        Map<String, Object> event = getMapAndInit(context);
        event.put(retailerIdKey, retailerId);

        io.keen.client.java.KeenClient.client().queueEvent(collectionCardView, event);
    }

    //Open Non Jalvafen Card View
    public static void cardView(Context context, Card card) {
        Map<String, Object> event = getMapAndInit(context);
        // Both the retailer ID and the card's own ID are recorded, so these events can be grouped
        // per retailer as well as per card.
        event.put(retailerIdKey, card.getRetailer().getId());
        event.put(cardIdKey, card.getId());

        io.keen.client.java.KeenClient.client().queueEvent(collectionNonJalvafenCardView, event);
    }

    //Open Offer / Carousel View
    public static void offerView(Context context, OfferAbstract offer) {
        Map<String, Object> event = getMapAndInit(context);
        event.put(productIdKey, offer.getId());

        // Only Offer and OfferCarousel are routed. For any other OfferAbstract subtype the map is
        // built and the client initialized, but no event is queued.
        if (offer instanceof Offer) {
            io.keen.client.java.KeenClient.client().queueEvent(collectionProductView, event);
        } else if (offer instanceof OfferCarousel) {
            io.keen.client.java.KeenClient.client().queueEvent(collectionCarouselItemView, event);
        }
    }

    //Open Jalvafen ID tab
    public static void jalvafenIdView(Context context) {
        Map<String, Object> event = getMapAndInit(context);

        io.keen.client.java.KeenClient.client().queueEvent(collectionJalvafenIDView, event);
    }

    //Register user with Jalvafen
    public static void registration(Context context, Consumer consumer, boolean isFacebook) {
        Map<String, Object> event = getMapAndInit(context);
        // Model and manufacturer come from android.os.Build, so they describe the handset running
        // the app and not anything stored on the consumer.
        event.put(deviceKey, Build.MODEL);
        event.put(manufacturerKey, Build.MANUFACTURER);
        event.put(nameKey, consumer.getName());
        // Gender is sent as the boolean returned by toBoolean, not as text.
        event.put(genderKey, consumer.getGender().toBoolean());
        event.put(birthDateKey, getDate(consumer.getDateOfBirth()));
        event.put(phoneKey, consumer.getPhonenr());
        event.put(addressKey, consumer.getAddress());
        event.put(facebookKey, isFacebook);
        event.put(postalKey, consumer.getPostal());
        event.put(emailKey, consumer.getEmail());


        io.keen.client.java.KeenClient.client().queueEvent(collectionRegistration, event);
    }

    //Offer Saved Changed
    public static void changeProductSaved(Context context, int offerId, boolean isSaved) {
        Map<String, Object> event = getMapAndInit(context);
        // The flag records the direction of the change, so saving and unsaving an offer land in
        // the same collection.
        event.put(isSavedKey, isSaved);
        event.put(productIdKey, offerId);

        io.keen.client.java.KeenClient.client().queueEvent(collectionProductSave, event);
    }

    //Open Retailer View
    public static void retailerView(Context context, Retailer retailer) {
        Map<String, Object> event = getMapAndInit(context);
        event.put(retailerIdKey, retailer.getId());

        io.keen.client.java.KeenClient.client().queueEvent(collectionRetailerView, event);
    }

    //Notification Offer Received
    public static void notificationOffersReceived(Context context, OfferAbstract offer, Consumer consumer, long time) {
        // The four offer-notification methods build identical events (offer ID, consumer ID, time)
        // and differ only in the collection they queue to.
        Map<String, Object> event = getMapAndInit(context);
        event.put(productIdKey, offer.getId());
        event.put(consumerIdKey, consumer.getId());
        // The time is stored exactly as the caller passes it. It is not converted here, and no
        // current time is filled in.
        event.put(timeKey, time);

        io.keen.client.java.KeenClient.client().queueEvent(collectionNotificationOffersReceived, event);
    }

    //Notification Offer Opened
    public static void notificationOffersOpened(Context context, OfferAbstract offer, Consumer consumer, long time) {
        Map<String, Object> event = getMapAndInit(context);
        event.put(productIdKey, offer.getId());
        event.put(consumerIdKey, consumer.getId());
        event.put(timeKey, time);

        io.keen.client.java.KeenClient.client().queueEvent(collectionNotificationOffersOpened, event);
    }

    //GeoTriggers Offer Received
    public static void geoTriggersOffersReceived(Context context, OfferAbstract offer, Consumer consumer, long time) {
        Map<String, Object> event = getMapAndInit(context);
        event.put(productIdKey, offer.getId());
        event.put(consumerIdKey, consumer.getId());
        event.put(timeKey, time);

        io.keen.client.java.KeenClient.client().queueEvent(collectionGeoTriggersOffersReceived, event);
    }

    //GeoTriggers Offer Opened
    public static void geoTriggersOffersOpened(Context context, OfferAbstract offer, Consumer consumer, long time) {
        Map<String, Object> event = getMapAndInit(context);
        event.put(productIdKey, offer.getId());
        event.put(consumerIdKey, consumer.getId());
        event.put(timeKey, time);

        io.keen.client.java.KeenClient.client().queueEvent(collectionGeoTriggersOffersOpened, event);
    }

    //Create map for keen event
    private static Map<String, Object> getMapAndInit(Context context) {
        // Initialization comes first so that KeenClient.client() in the calling method finds a
        // registered client.
        initializeKeenClient(context);
        Map<String, Object> event = new HashMap<>();
        // getToken returns an empty string when no token is stored, so events from a logged-out
        // user still queue, with an empty token.
        event.put(tokenKey, PreferenceUtilities.getToken(context));
        // The ID is derived from the stored user ID: for user ID 5, "%06d" of 105 gives
        // "QLVR14000105". With no stored ID the default 0 gives "QLVR14000100".
        event.put(jalvafenIdKey, PreferenceUtilities.getJalvafenId(context));
        event.put(platformKey, platform);

        return event;
    }

    //Get correctly formated date from calendar
    private static String getDate(Calendar date) {
        // A null Calendar yields an empty string. Otherwise the dd-MM-yyyy pattern applies, so 7
        // March 1990 becomes "07-03-1990".
        return date == null ? "" : dateFormat.format(date.getTime());
    }
}
