/*
 * Posts a notification for a single offer. The collapsed text is the offer title, and the expanded
 * inbox view lists the description and then the price. The public showNotification gathers those
 * strings and passes them to the private overload. That overload builds three MainActivity
 * PendingIntents: visit store with the retailer and an optional category, like with the offer, and
 * a content intent. It then applies vibration, light and sound and posts under id 0.
 * activeNotificationId is the state shared between calls, cleared through hideNotification.
 */
package com.jalvafen.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.main.App;
import com.jalvafen.android.main.Constants;
import com.jalvafen.android.main.MainActivity;

import java.text.DecimalFormat;

/**
 * A notification for a new offer being ready.
 */
public class OffersNotification {

    private static int activeNotificationId = 0;

    /**
     * Static formatter built from Constants.PRICE_FORMAT; it renders the price line of the
     * expanded view.
     */
    private static DecimalFormat mDecimalFormat = new DecimalFormat(Constants.PRICE_FORMAT);

    /**
     * Posts nothing when context or offer is null. retailer must be non-null, since the overload
     * calls its addToBundle.
     */
    public static void showNotification(Context context, OfferAbstract offer, Retailer retailer,
                                        int categoryId) {
        if (context != null && offer != null) {
            App applicationContext = (App)context.getApplicationContext();

            Bitmap icon = null;

            String content = offer.getTitle();
            String[] expandContent = new String[2];
            expandContent[0] = offer.getDescription();
            // The price line joins the price_sign resource and the formatted actual price with no
            // separator between them.
            expandContent[1] = context.getString(R.string.price_sign) +
                    mDecimalFormat.format(offer.getActualPrice());

            showNotification(context, offer, retailer, categoryId, icon, content, expandContent);
        }
    }

    private static void showNotification(Context context, OfferAbstract offer, Retailer retailer,
                                         int categoryId, Bitmap icon, String content, String[] expandContent) {
        if (activeNotificationId != 0)
            hideNotification(context);
        if (context != null) {
            Resources res = context.getResources();

            String title = res.getString(R.string.app_name);

            int smallIcon = R.mipmap.ic_jalvafen_logo;
            int visitStoreActionIcon = R.drawable.ic_action_notification_visit_store;
            int likeActionIcon = R.drawable.ic_action_notification_like;
            String visitStoreActionText =
                    res.getString(R.string.notification_offers_action_visit_store);
            String likeActionText = res.getString(R.string.notification_offers_action_like);
            // Every PendingIntent here uses request code 0, so they differ only by their intent's
            // action and other filter fields, never by extras.
            int requestID = 0;

            // visit store action
            Intent intentVisitStore = new Intent(context, MainActivity.class);
            intentVisitStore.setAction(visitStoreActionText);
            Bundle bundleStore = new Bundle();
            retailer.addToBundle(bundleStore);
            intentVisitStore.putExtra("storeIdKey", bundleStore);
            // -1 means no category, and the extra is then omitted entirely rather than sent as -1.
            if (categoryId != -1)
                intentVisitStore.putExtra("categoryIdKey", categoryId);
            PendingIntent visitStorePIntent = PendingIntent.getActivity(context, requestID,
                    intentVisitStore, PendingIntent.FLAG_UPDATE_CURRENT);
            // like action
            Intent intentLike = new Intent(context, MainActivity.class);
            Bundle bundleOffer = new Bundle();
            offer.addToBundle(bundleOffer);
            intentLike.setAction(likeActionText);
            intentLike.putExtra("offerKey", bundleOffer);
            intentLike.putExtra("offerLikeKey", true);
            PendingIntent likeIntent = PendingIntent.getActivity(context, requestID, intentLike,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Content intent: for an Offer it carries the offer under offerKey with the app name
            // as its action. For any other OfferAbstract it has no action and no extras, so a tap
            // only opens MainActivity.
            Intent intentOffer = new Intent(context, MainActivity.class);
            if (offer instanceof Offer) {
                bundleOffer = new Bundle();
                offer.addToBundle(bundleOffer);
                intentOffer.setAction(title);
                intentOffer.putExtra("offerKey", bundleOffer);
            }
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            context, requestID, intentOffer, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(smallIcon)
                            .setLargeIcon(icon)
                            .setContentTitle(title)
                            .setContentText(content)
                            .addAction(visitStoreActionIcon, visitStoreActionText, visitStorePIntent)
                            .addAction(likeActionIcon, likeActionText, likeIntent)
                            .setContentIntent(contentIntent)

                            .setAutoCancel(true);

            builder.setVibrate(new long[]{1000, 1000});
            builder.setLights(Color.RED, 3000, 3000);
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            // One inbox line per array element, in order: description first, then price.
            for (int i = 0; i < expandContent.length; ++i)
                inboxStyle.addLine(expandContent[i]);
            builder.setStyle(inboxStyle);

            Notification notification = builder.build();
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 0 is shared with the carousel and voucher notifications, so posting here replaces
            // whichever of them is showing.
            notificationManager.notify(0, notification);
        }
    }

    /**
     * Cancels by the stored id and resets it to zero; a null context skips both steps.
     */
    private static void hideNotification(Context context) {
        if (context != null) {
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(activeNotificationId);
            activeNotificationId = 0;
        }
    }

}
