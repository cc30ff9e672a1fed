/*
 * Robolectric tests for the retailers list and its follow toggle, the retailer page with its
 * offers, follow button, filter, locations and card linking, and how that page behaves while
 * requests are outstanding or refused. Server refusals are produced by ending the account's
 * session on the backend before the app's request is answered. offsetsAsked() drives paging by
 * hand. It idles the main looper, scrolls the offer list to its last item and records the
 * skipRecords extra of each started service before running them, so a test can assert which page
 * offsets were requested. Several tests leave a request unanswered across a click or an activity
 * recreation to check what is sent afterwards.
 */
package com.jalvafen.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.OfferRetailAdapter;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.utility.PreferenceUtilities;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RetailerJobsTest {

    @Test
    public void retailers_list_follows_on_the_server() {
        MainActivity main = openRetailers();
        AbsListView list = (AbsListView) main.findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        // Names are read by adapter position, not from the views, so rows off screen count too.
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Retailer) list.getItemAtPosition(i)).getName());
        }
        assertEquals(5, names.size());
        // Only the prefix of the first name is checked.
        assertTrue(names.get(0).startsWith("Harbor Fashion"));
        assertEquals("Kestrel Sports", names.get(1));
        // The list must not include a retailer named Jalvafen.
        assertFalse(names.contains("Jalvafen"));

        // getChildAt counts visible rows, so using the adapter index here relies on the list
        // showing from position 0.
        ImageView follow = (ImageView) list.getChildAt(names.indexOf("Voltaro Electronics"))
                .findViewById(R.id.IV_retailer_followed);
        follow.performClick();
        Host.settle();
        // After the click, the backend account's followed set must hold retailer id 4.
        assertTrue(Host.backend().account("anna@example.com").followed.contains(4));
        // getCreatedFromResId identifies which drawable resource the icon was set from. It must be
        // the followed state, and the icon must be enabled again.
        assertEquals(R.drawable.ic_followed_enable, shadowOf(follow.getDrawable()).getCreatedFromResId());
        assertTrue(follow.isEnabled());
    }

    @Test
    public void follow_refused_by_the_server_leaves_the_retailer_unfollowed() {
        MainActivity main = openRetailers();
        AbsListView list = (AbsListView) main.findViewById(android.R.id.list);
        int voltaro = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Voltaro Electronics".equals(((Retailer) list.getItemAtPosition(i)).getName())) voltaro = i;
        }
        // Ending the session before the click makes the server refuse the follow request.
        Host.backend().endSession(PreferenceUtilities.getToken(main));

        ImageView follow = (ImageView) list.getChildAt(voltaro).findViewById(R.id.IV_retailer_followed);
        follow.performClick();
        Host.settle();
        assertFalse(Host.backend().account("anna@example.com").followed.contains(4));
        // Both the backend and the adapter's Retailer object must still show the retailer as
        // unfollowed.
        assertFalse(((Retailer) list.getItemAtPosition(voltaro)).isFollowing());
        // The row is looked up again after settling, so the assertion sees the view as it is now
        // bound.
        follow = (ImageView) list.getChildAt(voltaro).findViewById(R.id.IV_retailer_followed);
        assertEquals(R.drawable.ic_followed_disable, shadowOf(follow.getDrawable()).getCreatedFromResId());
        assertTrue(follow.isEnabled());
    }

    @Test
    public void retailer_page_shows_offers_follow_card_filter_and_locations() {
        MainActivity main = openFirstRetailer();

        RecyclerView offers = (RecyclerView) main.findViewById(android.R.id.list);
        // The first retailer's page must show 8 offers in its adapter.
        assertEquals(8, ((OfferRetailAdapter) offers.getAdapter()).getOfferCount());
        Button following = (Button) main.findViewById(R.id.BTN_following);
        // The first retailer starts out followed, so one click on the button unfollows it.
        // Retailer id 3 leaves the backend set, and the label switches to follow.
        assertEquals(main.getString(R.string.following), following.getText().toString());
        following.performClick();
        Host.settle();
        assertEquals(main.getString(R.string.follow), following.getText().toString());
        assertFalse(Host.backend().account("anna@example.com").followed.contains(3));

        main.findViewById(R.id.BTN_filter).performClick();
        Host.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFilterFragment);
        // Opened from a retailer page, the filter hides its retailer choice.
        assertEquals(View.GONE, main.findViewById(R.id.retail_click_area).getVisibility());
        main.onBackPressed();
        Host.settle();
        // Leaving the filter without applying it keeps the list. Scrolling to the end then asks
        // only for the page at offset 8.
        assertEquals(Arrays.asList(8), offsetsAsked(main));
        main.findViewById(R.id.BTN_filter).performClick();
        Host.settle();
        main.findViewById(R.id.apply_filter).performClick();
        // Applying the filter reloads from offset 0, and scrolling then asks for offset 8 again.
        assertEquals(Arrays.asList(0, 8), offsetsAsked(main));

        // The info menu item opens the retailer's locations list in place of the offers.
        shadowOf(main).clickMenuItem(R.id.action_info);
        Host.settle();
        ListView locations = (ListView) main.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Harbour Street 14, Lindenberg", "Station Plaza 2, Westbrook"),
                Host.shownTexts(locations));
        // Clicking the second location must start an ACTION_VIEW intent whose data holds that
        // location's coordinates.
        locations.performItemClick(locations.getChildAt(1), 1, 1);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().contains("52.3791"));
        main.onBackPressed();
        Host.settle();

        // The card button reads add card at first. After linking, the page returns with the button
        // reading my card, and the account must hold exactly one card beyond three.
        Button card = (Button) main.findViewById(R.id.BTN_my_card);
        assertEquals(main.getString(R.string.add_card), card.getText().toString());
        card.performClick();
        Host.settle();
        main.findViewById(R.id.BTN_link).performClick();
        Host.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OfferRetailerFragment);
        card = (Button) main.findViewById(R.id.BTN_my_card);
        assertEquals(main.getString(R.string.my_card), card.getText().toString());
        assertEquals(1, Host.backend().account("anna@example.com").cards.size() - 3);
    }

    @Test
    public void follow_pending_while_the_page_is_recreated_is_sent_once_more_only() {
        MainActivity main = openFirstRetailer(); // Harbor Fashion, followed

        // The click is not settled, so the unfollow request is still outstanding when the activity
        // is recreated.
        main.findViewById(R.id.BTN_following).performClick(); // still out when the page is recreated
        main = Host.rotate(main);
        offsetsAsked(main); // the user pages through the offers

        // The retailer must end up unfollowed, and the recreated page must show the follow label.
        assertFalse(Host.backend().account("anna@example.com").followed.contains(3));
        assertEquals(main.getString(R.string.follow), ((Button) main.findViewById(R.id.BTN_following)).getText().toString());
    }

    @Test
    public void retailer_page_buttons_wait_for_the_retailer() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.tapCarouselPage(main, "New dresses for spring"); // the page knows only the retailer's id

        // All four buttons and the info menu item are pressed before the retailer's data has
        // arrived.
        main.findViewById(R.id.BTN_my_card).performClick();
        main.findViewById(R.id.BTN_following).performClick();
        main.findViewById(R.id.BTN_filter).performClick();
        shadowOf(main).clickMenuItem(R.id.action_info);
        Host.settle();

        // The page must still be the retailer page, titled with the retailer's name, and id 3 must
        // still be followed, so none of those early presses acted.
        assertTrue(shown(main) instanceof OfferRetailerFragment);
        assertEquals("Harbor Fashion", main.getSupportActionBar().getTitle());
        assertTrue(Host.backend().account("anna@example.com").followed.contains(3));
    }

    @Test
    public void retailer_refused_by_the_server_shows_its_message() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        // With the session ended first, the retailer request is refused. The page shows the
        // server's message in a toast and keeps its list container visible.
        Host.backend().endSession(PreferenceUtilities.getToken(main));
        StartApp.tapCarouselPage(main, "New dresses for spring");
        Host.settle();

        assertEquals("You are not logged in, or your session has ended. Please log in again.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.list_container).getVisibility());
    }

    @Test
    public void filter_asks_again_after_the_categories_were_refused() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.tapCarouselPage(main, "New dresses for spring"); // Harbor Fashion's dresses
        Host.runStartedServices(); // the retailer comes back, then its categories are refused
        // Idling the main looper delivers the retailer reply before the session is ended, so only
        // the categories request is refused.
        shadowOf(Looper.getMainLooper()).idle();
        Host.backend().endSession(PreferenceUtilities.getToken(main));
        Host.settle();

        main.findViewById(R.id.BTN_filter).performClick();
        Host.settle();
        main.findViewById(R.id.apply_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        boolean asked = false;
        // Scans every service started so far and sets asked when any of them is the categories
        // service.
        for (Intent request : shadowOf(Host.app()).getAllStartedServices()) {
            asked |= request.getComponent().getClassName().endsWith(".GetCategoriesService");
        }
        assertTrue(asked);
    }

    @Test
    public void retailer_filter_categories_stay_selectable_when_turned() {
        MainActivity main = openFirstRetailer();
        main.findViewById(R.id.BTN_filter).performClick();
        Host.settle();
        main.findViewById(R.id.category_click_area).performClick();
        Host.settle();
        AbsListView level1 = (AbsListView) main.findViewById(android.R.id.list);
        level1.performItemClick(level1.getChildAt(0), 0, 0);
        Host.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_panel).getVisibility());

        // After recreation the second-level list must still be shown, with its action panel. Going
        // back goes through the first level to the filter, and the category area must open the
        // first level again.
        main = Host.rotate(main);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CategoriesSecondLevelFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_panel).getVisibility());
        main.onBackPressed();
        Host.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CategoriesFirstLevelFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_panel).getVisibility());
        main.onBackPressed();
        Host.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFilterFragment);
        main.findViewById(R.id.category_click_area).performClick();
        Host.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CategoriesFirstLevelFragment);
    }

    /** Lets the app run, its offers scrolled to the end, and gives where each page it asked the server for starts. */
    private static List<Integer> offsetsAsked(MainActivity main) {
        List<Integer> offsets = new ArrayList<Integer>();
        // Five rounds give the list room to ask for several pages, one after another.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View list = main.findViewById(android.R.id.list);
            if (list instanceof RecyclerView) {
                RecyclerView offers = (RecyclerView) list;
                // Scrolling only happens when the container holds a RecyclerView. The location
                // list and other screens are left as they are.
                offers.scrollToPosition(offers.getAdapter().getItemCount() - 1);
            }
            // Only requests that carry skipRecords are recorded. The -1 default is never used,
            // because hasExtra was checked first.
            for (Intent request : shadowOf(Host.app()).getAllStartedServices()) {
                if (request.hasExtra("skipRecords")) offsets.add(request.getIntExtra("skipRecords", -1));
            }
            // The started services are run before the next round, so each round can see the list
            // grown by the previous reply.
            Host.runStartedServices();
        }
        Host.settle();
        return offsets;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static MainActivity openRetailers() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.openDrawerItem(main, NavigationItems.RETAILERS);
        return main;
    }

    /**
     * Opens the retailers list and clicks row 0, the retailer whose name starts with Harbor
     * Fashion.
     */
    private static MainActivity openFirstRetailer() {
        MainActivity main = openRetailers();
        AbsListView list = (AbsListView) main.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.settle();
        return main;
    }
}
