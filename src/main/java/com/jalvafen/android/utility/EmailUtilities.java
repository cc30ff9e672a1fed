/*
 * Composes an order email from offer and customer details and hands it to a mail app the user
 * picks. sendEmail builds a plain-text body in which each field is a localized header, a colon and
 * the value, each on its own line. It sends to the fixed MAIL recipient through a chooser started
 * for result with SEND_EMAIL. A missing mail app gives a toast, and any other exception only has
 * its stack trace printed.
 */
package com.jalvafen.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.jalvafen.android.R;

public class EmailUtilities {

    private static final String MAIL = "order@shop.example";
    /**
     * Request code passed to startActivityForResult, so the calling activity gets it back in
     * onActivityResult to recognise this send.
     */
    public static final int SEND_EMAIL = 500;

    public static void sendEmail(Activity context, String jalvafenId, String offerId, String name,
                                 String surname, String productTitle, String price, String email,
                                 String phoneNumber, String size, String remark, String delivery) {
        // A null activity makes the whole call a no-op.
        if (context != null) {
            try {
                // The subject string resource takes the jalvafenId as its format argument.
                String subject = context.getString(R.string.email_subject, jalvafenId);

                String for_jalvafenId_header = context.getString(R.string.email_body_jalvafen_id);
                // Values are appended as given. A null argument becomes the text null, so a null
                // remark gives a colon and null after the remark header.
                String for_jalvafenId_body = ": " + jalvafenId + "\n";
                String for_offerId_header = context.getString(R.string.email_body_offer_id);
                String for_offerId_body = ": " + offerId + "\n";
                String for_productTitle_header = context.getString(R.string.email_body_product_title);
                String for_productTitle_body = ": " + productTitle + "\n";
                String for_price_header = context.getString(R.string.email_body_price);
                String for_price_body = ": " + price + "\n";
                String for_name_header = context.getString(R.string.email_body_name);
                String for_name_body = ": " + name + "\n";
                String for_surname_header = context.getString(R.string.email_body_surname);
                String for_surname_body = ": " + surname + "\n";
                String for_email_header = context.getString(R.string.email_body_email);
                String for_email_body = ": " + email + "\n";
                String for_phoneNumber_header = context.getString(R.string.email_body_phone_number);
                String for_phoneNumber_body = ": " + phoneNumber + "\n";
                String for_size_header = context.getString(R.string.email_body_desired_size);
                String for_size_body = ": " + size + "\n";
                String for_remark_header = context.getString(R.string.email_body_remark);
                String for_remark_body = ": " + remark + "\n";
                String for_delivery_header = context.getString(R.string.email_body_delivery_address);
                String for_delivery_body = ": " + delivery + "\n";

                // The body order differs from the parameter order: the id, offer id, product title
                // and price come first, then the customer's name, surname, email, phone number,
                // size, remark and delivery address.
                String text = for_jalvafenId_header + for_jalvafenId_body +
                        for_offerId_header + for_offerId_body +
                        for_productTitle_header + for_productTitle_body +
                        for_price_header + for_price_body +
                        for_name_header + for_name_body +
                        for_surname_header + for_surname_body +
                        for_email_header + for_email_body +
                        for_phoneNumber_header + for_phoneNumber_body +
                        for_size_header + for_size_body +
                        for_remark_header + for_remark_body +
                        for_delivery_header + for_delivery_body;

                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type makes the chooser offer email clients rather than every
                // app that can share text.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{MAIL});
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT   , text);
                // A separate try lets a missing handler produce a user-facing toast, while other
                // failures reach the outer catch and are only printed.
                try {
                    context.startActivityForResult(
                            Intent.createChooser(i, context.getString(R.string.email_send)), SEND_EMAIL);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, context.getString(R.string.email_no_app), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
