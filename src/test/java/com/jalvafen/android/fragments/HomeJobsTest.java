/*
 * Robolectric tests of the Home screen at a fixed screen size. They cover the carousel, the card
 * strip, the shortcut tiles, the follow prompt, the paged offer list, rating offers by tap and by
 * swipe, and returning from SearchActivity with a chosen offer. Some tests change the test
 * server's account through logIn before logging in, so the first Home load already sees that
 * state. The rest log in directly through StartApp. Checks read adapter counts, shown texts, the
 * fragment in R.id.container, and the account's followed, ratings and cards fields.
 */
package com.jalvafen.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.HomeRecyclerViewAdapter;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.main.SearchActivity;
import com.jalvafen.backend.Backend;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The qualifiers pin width, height and density, which decide how many rows, strip cards and pager
 * pages are laid out, and so which child indexes the tests can reach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeJobsTest {

    /**
     * The only account used; logIn always logs in with it and the shared password.
     */
    private static final String EMAIL = "anna@example.com";

    /**
     * Retailers 1, 2, 4 and 5 are followed before login, which decides which offers fill the list.
     * After that the carousel count, the three-card strip, each shortcut tile and the paged offer
     * list are checked.
     */
    @Test
    public void home_shows_carousel_cards_tiles_and_pages_followed_offers() {
        MainActivity main = logIn(new Runnable() {
            public void run() {
                Host.backend().account(EMAIL).followed.addAll(Arrays.asList(1, 2, 4, 5));
            }
        });

        ViewPager carousel = (ViewPager) main.findViewById(R.id.VP_carousel);
        assertEquals(9, carousel.getAdapter().getCount()); // 2 campaigns, 7 carousel items
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.LL_card_list)).getChildCount());
        // tiles and opened are parallel arrays. Each tile click must open the fragment at the same
        // index, and Back must return to Home before the next tile.
        int[] tiles = {R.id.RL_retailers, R.id.RL_cards, R.id.RL_category, R.id.IB_jalvafen_id};
        Class<?>[] opened = {RetailerOverviewFragment.class, CardOverviewFragment.class,
                CategoriesFirstLevelFragment.class, JalvafenIdFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            Host.settle();
            assertEquals(opened[i], shown(main).getClass());
            main.onBackPressed();
            Host.settle();
        }

        // 35 offers of the followed retailers are rated 0 or 1: 30, then 5 at the end of the list
        HomeRecyclerViewAdapter offers = adapter(main);
        assertEquals(30, offers.getOffersItemCount());
        // The second page is only loaded when the list is scrolled to its last adapter position.
        list(main).scrollToPosition(offers.getItemCount() - 1);
        Host.settle();
        assertEquals(35, offers.getOffersItemCount());
    }

    @Test
    public void empty_card_strip_shows_no_cards() {
        MainActivity main = logIn(new Runnable() {
            public void run() {
                // With no cards on the server, the strip must show exactly one text: the no_cards
                // string.
                Host.backend().account(EMAIL).cards.clear();
            }
        });

        List<String> strip = Host.shownTexts(main.findViewById(R.id.LL_card_list));
        assertEquals(Arrays.asList(main.getString(R.string.no_cards)), strip);
    }

    @Test
    public void follow_prompt_follows_checked_and_unfollows_unchecked() {
        MainActivity main = logIn(new Runnable() {
            public void run() {
                // With nothing followed, login ends with the follow prompt as the latest dialog.
                // Its list rows toggle check marks, and the positive button saves the checked set.
                Host.backend().account(EMAIL).followed.clear();
            }
        });
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = prompt.getListView();

        click(rows, 1); // Harbor Fashion
        click(rows, 4); // Kestrel Sports
        click(rows, 1); // Harbor Fashion again: unchecked
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();

        // The whole followed list must be exactly [6], so the positive button also drops the
        // unchecked Harbor Fashion instead of only adding checked rows.
        assertEquals("[6]", Host.backend().account(EMAIL).followed.toString());
    }

    @Test
    public void carousel_items_open_detail_retailer_category_and_campaign() {
        // Campaign pages open the retailer's OfferRetailerFragment titled with its name, link
        // pages open a fragment listing the linked offers, and offer pages open
        // OfferDetailFragment. Back returns to Home between them.
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");

        Fragment campaign = openCarouselPage(main, "Find your running shoe");
        assertEquals(OfferRetailerFragment.class, campaign.getClass());
        assertEquals("Kestrel Sports", main.getSupportActionBar().getTitle());
        main.onBackPressed();
        Host.settle();
        Fragment link = openCarouselPage(main, "New dresses for spring");
        assertTrue(Host.shownTexts(link.getView()).contains("Floral summer dress"));
        main.onBackPressed();
        Host.settle();
        Fragment offer = openCarouselPage(main, "Cinnamon buns, box of 4");
        assertEquals(OfferDetailFragment.class, offer.getClass());
    }

    @Test
    public void card_in_strip_opens_its_detail() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.LL_card_list);

        strip.getChildAt(0).findViewById(R.id.IV_card).performClick(); // favourite, Jalvafen card
        Host.settle();
        assertEquals(CardDetailFragment.class, shown(main).getClass());
        main.onBackPressed();
        Host.settle();
        strip.getChildAt(1).findViewById(R.id.IV_card).performClick(); // Greenfield Market, own card
        Host.settle();
        assertEquals(CardNQDetailFragment.class, shown(main).getClass());
    }

    @Test
    public void like_by_tap_and_dislike_by_swipe_rate_the_offer() throws Exception {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");
        Backend.Account anna = Host.backend().account(EMAIL);
        HomeRecyclerViewAdapter offers = adapter(main);
        // The offer at position 1 is saved before the swipe, because the dislike removes it and
        // position 1 then holds the next offer.
        Offer disliked = offers.getItem(1);

        ((ViewPager) row(main, 1).findViewById(R.id.offer_pager)).setCurrentItem(2, true);
        Host.settle();
        assertTrue(Host.shownTexts(row(main, 1)).contains("3 seconds"));
        waitForTimer(4500);
        assertEquals(Integer.valueOf(-1), anna.ratings.get(disliked.getId()));
        assertFalse(Arrays.asList(offers.getOffers()).contains(disliked));

        Offer liked = offers.getItem(1);
        // A tap on the like area rates the offer 1. After the wait the rating must be stored on
        // the server and on the local Offer.
        row(main, 1).findViewById(R.id.like_click_area).performClick();
        waitForTimer(1500);
        assertEquals(Integer.valueOf(1), anna.ratings.get(liked.getId()));
        assertEquals(1, liked.getRating());

        // the row the dislike collapsed is shown again for other offers
        list(main).scrollToPosition(offers.getItemCount() - 1);
        Host.settle();
        RecyclerView rows = list(main);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View pager = rows.getChildAt(i).findViewById(R.id.offer_pager);
            // Rows without an offer pager are skipped; every row that has one must be visible.
            assertTrue(pager == null || pager.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void search_result_comes_back_and_opens_the_offer() {
        MainActivity main = StartApp.startLoggedIn(EMAIL, "secret12");

        shadowOf(main).clickMenuItem(R.id.action_search);
        // The intent is peeked, not consumed, before SearchActivity is followed, because
        // receiveResult below matches the result to this request.
        Intent searchIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        SearchActivity search = (SearchActivity) Host.followStartedActivity();
        AbsListView results = (AbsListView) search.findViewById(android.R.id.list);
        String title = ((TextView) results.getChildAt(0).findViewById(R.id.TV_offer_title)).getText().toString();
        // Clicking the first result sets SearchActivity's result, which is handed to main by hand.
        // main must then open OfferDetailFragment showing the same title.
        results.performItemClick(results.getChildAt(0), 0, 0);
        shadowOf(main).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Host.settle();

        assertEquals(OfferDetailFragment.class, shown(main).getClass());
        assertTrue(Host.shownTexts(shown(main).getView()).contains(title));
    }

    /** Logs in as StartApp does, with a change on the server made before the login. */
    private static MainActivity logIn(Runnable serverChange) {
        Activity login = StartApp.start();
        // Runs after the app has started but before credentials are sent, so the change is in
        // place when the login loads Home.
        serverChange.run();
        return StartApp.logIn(login, EMAIL, "secret12");
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(android.R.id.list);
    }

    private static HomeRecyclerViewAdapter adapter(MainActivity main) {
        return (HomeRecyclerViewAdapter) list(main).getAdapter();
    }

    private static View row(MainActivity main, int position) {
        // findViewHolderForAdapterPosition is null for positions not laid out. Callers use low
        // positions, or scroll first, to avoid a NullPointerException.
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(ListView rows, int position) {
        // Uses the child index as position and id, which matches the dialog's rows only while the
        // list is not scrolled.
        rows.performItemClick(rows.getChildAt(position), position, position);
    }

    /** Shows the carousel page with the given title and taps it. */
    private static Fragment openCarouselPage(MainActivity main, String title) {
        StartApp.tapCarouselPage(main, title);
        Host.settle();
        return shown(main);
    }

    /** Lets the rows' real-time timers run, then the services and animations they start. */
    private static void waitForTimer(long millis) throws InterruptedException {
        Thread.sleep(millis);
        Host.settle();
        // The looper is idled for one more second of Robolectric time after the real sleep, and
        // settled on both sides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
    }
}
