/*
 * Handles incoming push messages in the background. A regular push that carries extras either
 * posts a receipt notification that opens MainActivity, or is routed by its collapse key to the
 * offer, carousel or voucher notification service. Carousel and voucher pushes are also announced
 * through a local broadcast on NOTIFICATION with RESULT_KEY true and the parsed ids. The handler
 * finishes by calling GCMReceiver.completeWakefulIntent with the same intent it received.
 */
package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.GCMReceiver;
import com.jalvafen.android.data.Item;
import com.jalvafen.android.data.PointOfSale;
import com.jalvafen.android.data.Receipt;
import com.jalvafen.android.main.MainActivity;

import java.util.Arrays;
import java.util.Calendar;

public class GCMService extends IntentService
{
    public final static String NOTIFICATION = "com.jalvafen.android.communication.services.GCMService";
    public final static String RESULT_KEY = "reskey";
    public final static String MESSAGE_KEY = "mesKey";

    /**
     * A fixed id, so each new receipt notification replaces the one already shown instead of
     * adding another.
     */
    private static final int RECEIPT_NOTIFICATION_ID = 1;

    private static final String successKey = "success";
    private static final String errorMessageKey = "message";

    private static final String RECEIPT_ID_KEY = "receiptId";
    private static final String RETAILER_ID_KEY = "retailerId";
    private static final String POS_ID_KEY = "posId";

    private static final String OFFER_ID_KEY = "offerId";

    private static final String COLLAPSE_KEY = "collapse_key";

    /**
     * Collapse key values compared with equals in onHandleIntent; any other value matches no
     * branch and the push is ignored.
     */
    private static final String COLLAPSE_OFFER_VALUE = "OFFERS_CATEGORY";
    public static final String CAMPAIGN_ID_KEY = "campaignId";
    public static final String VOUCHER_ID_KEY = "voucherId";
    private static final String COLLAPSE_VOUCHER_VALUE = "VOUCHER";

    public static final String CAROUSEL_ID_KEY = "carouselId";
    private static final String COLLAPSE_CAROUSEL_VALUE = "CAROUSEL_CATEGORY";

    public static final String CATEGORY_ID_KEY = "categoryId";

    public GCMService() {
        super("GCMService");
    }

    /**
     * Called when a push message arrives. Shows a receipt notification or starts the matching
     * offer, carousel or voucher notification service depending on the message contents.
     * @param intent: The intent used to start the service, carrying the push message extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The client is used here only to classify the message type of the received intent.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.

        String messageType = gcm.getMessageType(intent);

        // Only ordinary messages with at least one extra are handled; other message types, such as
        // send errors or deleted-message notices, go straight to releasing the wake lock.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { // has effect of unparcelling Bundle
            Log.d("JALVAFEN", Arrays.toString(extras.keySet().toArray()));
            // Receipt pushes are recognised by the receiptId key alone, checked before the
            // collapse key, and missing retailer or point-of-sale ids default to -1. For example,
            // a push with receiptId "42" and retailerId "7" but no posId calls
            // setReceiptNotification(42, 7, -1).
            if(extras.containsKey(RECEIPT_ID_KEY))
            {
                int receiptId = Integer.valueOf(extras.getString(RECEIPT_ID_KEY, "-1"));
                int retailerId = Integer.valueOf(extras.getString(RETAILER_ID_KEY, "-1"));
                int posId = Integer.valueOf(extras.getString(POS_ID_KEY, "-1"));
                setReceiptNotification(receiptId, retailerId, posId);
            }
            else
            {
                Log.d("JALVAFEN", "New format push arrived");
                String collapseKey = null;
                if(extras.containsKey(COLLAPSE_KEY))
                {
                    collapseKey = extras.getString(COLLAPSE_KEY);
                }

                // A push with neither receiptId nor collapse_key does nothing.
                if(collapseKey != null)
                {
                    int offerId = -1;
                    int retailerId = -1;
                    int categoryId = -1;
                    int carouselId = -1;

                    // Read for every collapse type, but only the offer branch passes retailerId
                    // on; the carousel branch uses categoryId and the voucher branch uses neither.
                    if(extras.containsKey(RETAILER_ID_KEY))
                    {
                        retailerId = Integer.valueOf(extras.getString(RETAILER_ID_KEY, "-1"));
                    }
                    if(extras.containsKey(CATEGORY_ID_KEY))
                    {
                        categoryId = Integer.valueOf(extras.getString(CATEGORY_ID_KEY, "-1"));
                    }

                    if(collapseKey.equals(COLLAPSE_OFFER_VALUE))
                    {
                        if(extras.containsKey(OFFER_ID_KEY))
                        {
                            offerId = Integer.valueOf(extras.getString(OFFER_ID_KEY,"-1"));
                        }

                        OfferNotificationService.startService(this, offerId, retailerId, categoryId);
                    }
                    else if(collapseKey.equals(COLLAPSE_CAROUSEL_VALUE))
                    {
                        if(extras.containsKey(CAROUSEL_ID_KEY))
                        {
                            carouselId = Integer.valueOf(extras.getString(CAROUSEL_ID_KEY, "-1"));
                        }
                        // Carousel ids go into the broadcast as ints, while the voucher branch
                        // sends its ids as strings, so receivers must read each with the matching
                        // Bundle getter.
                        Intent broadcastIntent = new Intent(NOTIFICATION);
                        Bundle messageBundle = new Bundle();
                        messageBundle.putBoolean(RESULT_KEY, true);
                        messageBundle.putInt(CAROUSEL_ID_KEY, carouselId);
                        messageBundle.putInt(CATEGORY_ID_KEY, categoryId);

                        broadcastIntent.putExtras(messageBundle);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);

                        // The broadcast is sent before the carousel notification service is
                        // started.
                        CarouselNotificationService.startService(this, carouselId, categoryId);
                    }
                    else if(collapseKey.equals(COLLAPSE_VOUCHER_VALUE))
                    {
                        int campaignId = -1;
                        int voucherId = -1;

                        if(extras.containsKey(CAMPAIGN_ID_KEY))
                        {
                            campaignId = Integer.valueOf(extras.getString(CAMPAIGN_ID_KEY, "-1"));
                        }
                        if(extras.containsKey(VOUCHER_ID_KEY))
                        {
                            voucherId = Integer.valueOf(extras.getString(VOUCHER_ID_KEY, "-1"));
                        }

                        Intent broadcastIntent = new Intent(NOTIFICATION);
                        Bundle messageBundle = new Bundle();
                        messageBundle.putBoolean(RESULT_KEY, true);
                        // Missing ids are sent as the string "-1".
                        messageBundle.putString(CAMPAIGN_ID_KEY, String.valueOf(campaignId));
                        messageBundle.putString(VOUCHER_ID_KEY, String.valueOf(voucherId));

                        broadcastIntent.putExtras(messageBundle);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);

                        VoucherNotificationService.startService(this, voucherId);
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMReceiver.completeWakefulIntent(intent);
    }

    /**
     * Posts a notification whose tap opens MainActivity with a placeholder receipt built from the
     * three ids, bundled under the extra "receiptIdKey".
     */
    private void setReceiptNotification(int receiptId, int retailerId, int posId)
    {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Resources resources = getResources();

        String title = resources.getString(R.string.received_receipt);
        String text = resources.getString(R.string.click_open_receipt);

        Intent newIntent = new Intent(this, MainActivity.class);

        // Only the ids come from the push; the date is the current time, the amount is zero and
        // the item list is empty.
        Receipt newReceipt = new Receipt(receiptId, Calendar.getInstance(), 0.0,
                new PointOfSale(posId), retailerId, 0,
                true, true, "", "", new Item[0]);

        Bundle bundle = new Bundle();
        newReceipt.addToBundle(bundle);
        newIntent.putExtra("receiptIdKey", bundle);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same
        // code, so tapping always delivers the extras of the newest receipt.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                newIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Maximum priority with the default notification sound; auto-cancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_action_document)
                .setContentTitle(title)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setContentText(text);
        mBuilder.setContentIntent(pi);
        mNotificationManager.notify(RECEIPT_NOTIFICATION_ID, mBuilder.build());
    }
}
