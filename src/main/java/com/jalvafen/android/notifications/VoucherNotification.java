/*
 * Posts a notification for a voucher whose template supplies the text: the template title is the
 * collapsed line, and its description is the only expanded line. showStubNotification checks the
 * voucher and gathers those strings. The private showNotification attaches the voucher's bundle
 * under voucherKey to a MainActivity intent used as the tap target, with no action buttons. It
 * adds vibration, a red light and the default sound and posts under id 0. activeNotificationId is
 * the shared state that hideNotification cancels and resets.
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
import com.jalvafen.android.data.Voucher;
import com.jalvafen.android.main.App;
import com.jalvafen.android.main.Constants;
import com.jalvafen.android.main.MainActivity;

import java.text.DecimalFormat;

/**
 * Notification for a new voucher being ready.
 */
public class VoucherNotification {

    private static int activeNotificationId = 0;

    private static DecimalFormat mDecimalFormat = new DecimalFormat(Constants.PRICE_FORMAT);

    /**
     * Posts nothing when context, voucher or its template is null, so the later template check
     * always passes.
     */
    public static void showStubNotification(Context context, Voucher voucher) {
        if (context != null && voucher != null && voucher.getVoucherTemplate() != null) {
            App applicationContext = (App)context.getApplicationContext();

            Bitmap icon = null;

            String content = voucher.getVoucherTemplate().getTitle();
            String[] expandContent = new String[1];
            if (voucher.getVoucherTemplate() != null)
                expandContent[0] = voucher.getVoucherTemplate().getDescription();

            showNotification(context, voucher, icon, content, expandContent);
        }
    }

    private static void showNotification(Context context, Voucher voucher, Bitmap icon,
                                         String content, String[] expandContent) {
        if (activeNotificationId != 0)
            hideNotification(context);
        if (context != null) {
            Resources res = context.getResources();

            String title = res.getString(R.string.app_name);

            int smallIcon = R.mipmap.ic_jalvafen_logo;
            int requestID = 0;

            Intent intentVoucher = new Intent(context, MainActivity.class);
            Bundle bundleVoucher = new Bundle();
            voucher.addToBundle(bundleVoucher);
            // The app name as action plus request code 0 identify this PendingIntent.
            // FLAG_UPDATE_CURRENT swaps in the newest voucher's extras, so the tap always carries
            // the most recently posted voucher.
            intentVoucher.setAction(title);
            intentVoucher.putExtra("voucherKey", bundleVoucher);

            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            context, requestID, intentVoucher, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(smallIcon)
                            .setLargeIcon(icon)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setContentIntent(contentIntent)

                            .setAutoCancel(true);

            // The pattern waits 1000 ms and then vibrates for 1000 ms; the light blinks red, 3000
            // ms on and 3000 ms off.
            builder.setVibrate(new long[]{1000, 1000});
            builder.setLights(Color.RED, 3000, 3000);
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            // With the one-element array from showStubNotification, the expanded view shows just
            // the template description.
            for (int i = 0; i < expandContent.length; ++i)
                inboxStyle.addLine(expandContent[i]);
            builder.setStyle(inboxStyle);

            Notification notification = builder.build();
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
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
