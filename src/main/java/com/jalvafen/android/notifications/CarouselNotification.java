/*
 * Posts one system notification for a carousel offer from a retailer, with a visit-store action
 * and a like action that both open MainActivity. showNotification builds three PendingIntents and
 * a Notification with vibration, a red light, the default sound and an inbox-style expanded view,
 * then posts it. The offer is written into a Bundle through its addToBundle and attached under
 * carouselKey for visiting and under offerKey for liking. The like intent also carries
 * offerLikeKey set to true. The static activeNotificationId is shared state, which
 * hideNotification cancels and resets to zero.
 */
package com.jalvafen.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.jalvafen.android.R;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.main.Constants;
import com.jalvafen.android.main.MainActivity;

import java.text.DecimalFormat;

/**
 * Notification for a new Carousel event.
 */
public class CarouselNotification {

    /**
     * Id that hideNotification cancels; showNotification calls hideNotification first whenever
     * this is non-zero.
     */
    private static int activeNotificationId = 0;

    private static DecimalFormat mDecimalFormat = new DecimalFormat(Constants.PRICE_FORMAT);

    /**
     * Does nothing unless context, offer and retailer are all non-null. The message is the
     * carousel_notification_msg resource formatted with the retailer name, then the offer title.
     */
    public static void showNotification(Context context, OfferCarousel offer, Retailer retailer) {
        if (activeNotificationId != 0)
            hideNotification(context);
        if (context != null && offer != null && retailer != null) {
            Resources res = context.getResources();
            String title = res.getString(R.string.app_name);
            String visitStoreActionText =
                    res.getString(R.string.notification_offers_action_visit_store);
            String likeActionText = res.getString(R.string.notification_offers_action_like);
            String content = String.format(res.getString(R.string.carousel_notification_msg),
                    retailer.getName(), offer.getTitle());
            // visit store action
            Intent intentVisitStore = new Intent(context, MainActivity.class);
            // The action string gives each PendingIntent its identity. Matching ignores extras and
            // every request code here is 0, so distinct actions keep the visit-store and like
            // PendingIntents apart. FLAG_UPDATE_CURRENT then puts this call's offer into a
            // matching earlier one.
            intentVisitStore.setAction(visitStoreActionText);
            Bundle bundleCarousel = new Bundle();
            offer.addToBundle(bundleCarousel);
            intentVisitStore.putExtra("carouselKey", bundleCarousel);
            PendingIntent visitStorePIntent = PendingIntent.getActivity(context, 0,
                    intentVisitStore, PendingIntent.FLAG_UPDATE_CURRENT);
            // like action
            Intent intentLike = new Intent(context, MainActivity.class);
            offer.addToBundle(bundleCarousel);
            intentLike.setAction(likeActionText);
            intentLike.putExtra("offerKey", bundleCarousel);
            intentLike.putExtra("offerLikeKey", true);
            PendingIntent likeIntent = PendingIntent.getActivity(context, 0, intentLike,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Built from the same intent, request code and flag as visitStorePIntent, so tapping
            // the notification body resolves to the same PendingIntent as the visit-store action.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            context, 0, intentVisitStore, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_jalvafen_logo)
                            .setLargeIcon(null)
                            .setContentTitle(title)
                            .setContentText(content)
                            .addAction(R.drawable.ic_action_notification_visit_store,
                                    visitStoreActionText,
                                    visitStorePIntent)
                            .addAction(R.drawable.ic_action_notification_like,
                                    likeActionText, likeIntent)
                            .setContentIntent(contentIntent)

                            .setAutoCancel(true);

            // The pattern waits 1000 ms and then vibrates for 1000 ms; the light blinks red, 3000
            // ms on and 3000 ms off.
            builder.setVibrate(new long[]{1000, 1000});
            builder.setLights(Color.RED, 3000, 3000);
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            // The expanded view repeats the title and shows the formatted message as its only
            // line.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            inboxStyle.addLine(content);
            builder.setStyle(inboxStyle);

            Notification notification = builder.build();
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under id 0 replaces any notification of this app already shown with id 0,
            // and the offer and voucher notifications post under 0 as well.
            notificationManager.notify(0, notification);
        }
    }

    /**
     * Cancels by the stored id and resets it to zero so later shows skip the cancel; with a null
     * context the id is left unchanged.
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
