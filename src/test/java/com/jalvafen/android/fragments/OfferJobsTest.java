/*
 * Robolectric tests of the offer detail screen, opened by tapping the title page of a Home row.
 * They cover price layout, offers without a price and the web page they link to, saving (rating 1)
 * and unsaving, server refusals after the session is ended, screen recreation with a save done or
 * still pending, and ordering by email. openHomeRow scrolls to a row, taps its title page and
 * returns the detail fragment. favourite() and iconIs() read the action bar's favourite button and
 * the drawable resource its icon was made from. The offer saved in these tests has id 29 in the
 * account's ratings.
 */
package com.jalvafen.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.utility.PreferenceUtilities;
import com.jalvafen.backend.Backend;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Same pinned screen as the Home tests, so Home row positions 1 and 2 hold the same offers here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfferJobsTest {

    private static final String EMAIL = "anna@example.com";

    @Test
    public void offer_detail_shows_title_prices_and_images() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        View detail = openHomeRow(main, 2).getView(); // Ultralight trekking tent, 399 now 329

        assertEquals("Ultralight trekking tent", text(detail, R.id.TV_title));
        // Prices are shown with a euro sign and two decimals. The old price also needs the
        // strike-through paint flag.
        assertEquals("€329.00", text(detail, R.id.TV_price));
        TextView oldPrice = (TextView) detail.findViewById(R.id.TV_old_price);
        assertEquals("€399.00", oldPrice.getText().toString());
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.VP_carousel)).getAdapter().getCount());
        assertEquals("Buy", text(detail, R.id.BTN_info));
    }

    /**
     * Missing prices are made INVISIBLE, keeping their space, rather than GONE. With no price the
     * button reads "More info" and opens OfferWebViewFragment loaded with the offer's page.
     */
    @Test
    public void offer_without_price_hides_prices_and_more_info_opens_its_page() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        View detail = openHomeRow(main, 1).getView(); // Running socks: 3 for 2, no price

        assertEquals(View.INVISIBLE, detail.findViewById(R.id.TV_price).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.TV_old_price).getVisibility());
        assertEquals("More info", text(detail, R.id.BTN_info));
        detail.findViewById(R.id.BTN_info).performClick();
        Host.settle();

        assertEquals(OfferWebViewFragment.class, shown(main).getClass());
        WebView page = (WebView) main.findViewById(R.id.WV_site);
        assertEquals("https://kestrel-sports.example/offers/30", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void save_and_unsave_send_the_rating_and_flip_the_icon() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        Backend.Account anna = Host.backend().account(EMAIL);
        // The offer in row 2 is id 29. Saving stores rating 1 and shows the active icon, and
        // unsaving removes the rating entirely, so get returns null.
        openHomeRow(main, 2);

        favourite(main).performClick();
        Host.settle();
        assertEquals(Integer.valueOf(1), anna.ratings.get(29));
        assertTrue(iconIs(main, R.drawable.ic_action_like_active));
        favourite(main).performClick();
        Host.settle();
        assertNull(anna.ratings.get(29));
        assertTrue(iconIs(main, R.drawable.ic_action_like));
    }

    @Test
    public void save_refused_by_the_server_shows_its_message_and_keeps_the_icon() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        openHomeRow(main, 2);
        // Ending the session with the stored token makes the next request fail. The toast must
        // show the server's text, and the icon must stay unsaved with the button enabled for a
        // retry.
        Host.backend().endSession(PreferenceUtilities.getToken(main));

        favourite(main).performClick();
        Host.settle();

        assertEquals("You are not logged in, or your session has ended. Please log in again.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(iconIs(main, R.drawable.ic_action_like));
        assertTrue(favourite(main).isEnabled());
    }

    @Test
    public void offer_refresh_refused_by_the_server_shows_its_message_and_lets_the_user_save() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        // Here the session ends before the detail loads, so the refresh of the offer fails with
        // the same message. The favourite button must still be enabled afterwards.
        Host.backend().endSession(PreferenceUtilities.getToken(main));
        openHomeRow(main, 2);

        assertEquals("You are not logged in, or your session has ended. Please log in again.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(favourite(main).isEnabled());
    }

    @Test
    public void save_works_after_the_screen_is_recreated() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        openHomeRow(main, 2);

        // After recreation the favourite button is looked up again on the new activity, and saving
        // from it must still reach the server.
        main = Host.rotate(main);
        favourite(main).performClick();
        Host.settle();

        assertEquals(Integer.valueOf(1), Host.backend().account(EMAIL).ratings.get(29));
        assertTrue(iconIs(main, R.drawable.ic_action_like_active));
    }

    @Test
    public void save_pending_while_the_screen_is_recreated_is_sent_again() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        openHomeRow(main, 2);

        favourite(main).performClick(); // the request is still out when the screen is recreated
        // No settle comes between the tap and the rotation. Right after Host.rotate returns, the
        // rating must be on the server and the recreated button active and enabled.
        main = Host.rotate(main);

        assertEquals(Integer.valueOf(1), Host.backend().account(EMAIL).ratings.get(29));
        assertTrue(iconIs(main, R.drawable.ic_action_like_active));
        assertTrue(favourite(main).isEnabled());
    }

    @Test
    public void order_by_email_edits_the_profile_and_sends_the_order() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        // Row 2's "Buy" button opens the order form, filled from the account profile with name and
        // surname.
        openHomeRow(main, 2).getView().findViewById(R.id.BTN_info).performClick();
        Host.settle();
        View form = shown(main).getView();
        assertEquals("Anna", text(form, R.id.ET_name));
        assertEquals("Berg", text(form, R.id.ET_surname));

        ((EditText) form.findViewById(R.id.ET_phone_number)).setText("");
        form.findViewById(R.id.BTN_send).performClick();
        Host.settle();
        // A blank phone number stops the send with a dialog naming the field. It is dismissed
        // before the form is filled again.
        assertEquals("Please fill in: Phone number", text(dialog().getWindow().getDecorView(), android.R.id.message));
        dialog().dismiss();
        ((EditText) form.findViewById(R.id.ET_phone_number)).setText("0612345678");
        ((EditText) form.findViewById(R.id.ET_size)).setText("2 persons");
        form.findViewById(R.id.BTN_send).performClick();
        Host.settle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();

        // The order joins name and surname and sends the size field as "amount". The changed phone
        // number is also saved to the profile as "phonenr", and the app returns to the offer
        // detail.
        JSONObject order = Host.backend().orders().get(0);
        assertEquals("Anna Berg", order.optString("name"));
        assertEquals("Ultralight trekking tent", order.optString("productName"));
        assertEquals("2 persons", order.optString("amount"));
        assertEquals("0612345678", Host.backend().account(EMAIL).profile.optString("phonenr"));
        assertEquals("Your email has been sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(OfferDetailFragment.class, shown(main).getClass());
    }

    @Test
    public void leaving_the_order_form_before_the_reply_keeps_the_screen_the_user_went_to() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        openHomeRow(main, 2).getView().findViewById(R.id.BTN_info).performClick();
        Host.settle();
        shown(main).getView().findViewById(R.id.BTN_send).performClick();
        Host.settle();
        // The order is confirmed, and Back is pressed without settling in between.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        main.onBackPressed(); // before the server has answered
        Host.settle();

        // Exactly one order is sent, the success toast still appears, and the screen stays on the
        // offer detail the user went back to.
        assertEquals(1, Host.backend().orders().size());
        assertEquals("Your email has been sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(OfferDetailFragment.class, shown(main).getClass());
    }

    /** Taps the title page of a Home row and answers the offer detail it opens. */
    private static Fragment openHomeRow(MainActivity main, int position) {
        RecyclerView list = (RecyclerView) main.findViewById(android.R.id.list);
        // Scrolling first makes sure a view holder exists for the position before it is read.
        list.scrollToPosition(position);
        Host.settle();
        ViewPager row = (ViewPager) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.offer_pager);
        // Every attached pager page with an offer title is clicked, and the helper settles once
        // after the loop.
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).findViewById(R.id.TV_offer_title) != null) {
                row.getChildAt(i).performClick();
            }
        }
        Host.settle();
        assertEquals(OfferDetailFragment.class, shown(main).getClass());
        return shown(main);
    }

    private static AlertDialog dialog() {
        // Returns whatever dialog was shown last, which the order tests rely on being the form's
        // validation or confirm dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View root, int id) {
        // Works for EditText fields too, since EditText is a TextView. A view of another type
        // throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ActionMenuItemView favourite(MainActivity main) {
        // Found by menu id in the activity's views, so the favourite item must be shown as an
        // action button, not in the overflow.
        return (ActionMenuItemView) main.findViewById(R.id.action_favourite);
    }

    private static boolean iconIs(MainActivity main, int drawable) {
        // Compares the resource id the icon drawable was created from, as recorded by
        // Robolectric's drawable shadow.
        return shadowOf(favourite(main).getItemData().getIcon()).getCreatedFromResId() == drawable;
    }
}
