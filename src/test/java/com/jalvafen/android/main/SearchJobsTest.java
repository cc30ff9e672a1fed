/*
 * Robolectric tests that drive the app's search and category screens: typing into the search box,
 * the article, store and category tabs, following a store, the filter dialogs, and browsing the
 * drawer's categories down to offers. Each test logs in with the same seeded account through
 * StartApp. Most tests then open SearchActivity with the intent Home started for a result, and run
 * Home through the pause, stop, restart, start and resume calls a covered activity gets, using
 * cover and uncover. The expected counts and titles (36, 35, 30, the tent and running offers)
 * depend on the seeded data the tests run against.
 */
package com.jalvafen.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.jalvafen.android.R;
import com.jalvafen.android.adapters.RecyclerOfferAdapter;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.fragments.OfferRetailerFragment;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Test
    public void search_finds_articles_and_returns_a_store_to_main() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        shadowOf(main).clickMenuItem(R.id.action_search);
        // The intent Home started for a result is kept because it serves twice: SearchActivity is
        // launched with it, and receiveResult later needs the same intent to match the answer to
        // Home's request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Home is paused and stopped before the search starts, in the order the OS uses when one
        // activity covers another.
        cover(main);
        SearchActivity search = Host.launch(SearchActivity.class, request.intent);

        // titles reads only what the adapter holds, so the list is scrolled to its end first to
        // load every page; without the scroll the count stays at the first page (30 in the filter
        // test).
        scrollToEnd(search);
        assertEquals(36, titles(search).size());
        // setText replaces the query rather than appending, so "a" alone leaves 35 of the 36
        // offers.
        type(search, "a");
        scrollToEnd(search);
        assertEquals(35, titles(search).size());
        type(search, "o");
        scrollToEnd(search);
        // For "o" only uniqueness is checked: after scrolling through every page, no offer may
        // appear twice in the adapter.
        assertEquals(new HashSet<String>(titles(search)).size(), titles(search).size());
        type(search, "tent");
        assertEquals(Arrays.asList("Ultralight trekking tent", "Two-person dome tent"), titles(search));
        // An empty query brings back the full list of 36, again only after the scroll.
        type(search, "");
        scrollToEnd(search);
        assertEquals(36, titles(search).size());

        search.findViewById(R.id.tab_stores).performClick();
        Host.settle();
        // The query typed on the store tab filters the store list down to the one row asserted
        // below.
        type(search, "kestrel");
        AbsListView stores = (AbsListView) search.findViewById(android.R.id.list);
        assertEquals(1, stores.getCount());
        // Picking a store ends the search; its result code and intent are read from the shadow and
        // handed to Home below.
        stores.performItemClick(stores.getChildAt(0), 0, 0);
        assertTrue(search.isFinishing());

        shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        // Home is brought back through restart, start and resume before its fragment and action
        // bar title are checked.
        uncover(main);
        Host.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OfferRetailerFragment);
        assertEquals("Kestrel Sports", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void follow_answer_shows_on_its_own_store_after_the_search_changes() {
        SearchActivity search = openSearch();
        search.findViewById(R.id.tab_stores).performClick();
        Host.settle();

        AbsListView stores = (AbsListView) search.findViewById(android.R.id.list);
        Retailer harbor = (Retailer) stores.getItemAtPosition(0);
        assertTrue(harbor.getName().startsWith("Harbor Fashion"));
        // The follow icon on Harbor's row is clicked, and the query is changed before the main
        // looper runs, so the list is rebound to other stores while Harbor's request is still
        // open.
        stores.getChildAt(0).findViewById(R.id.IV_retailer_followed).performClick();
        ((TextView) search.findViewById(R.id.search_box)).setText("kestrel");
        // Posted main-thread work runs first, then Host.settle, so the follow answer arrives after
        // row 0 already shows Kestrel.
        shadowOf(Looper.getMainLooper()).idle();
        Host.settle();

        // Harbor ends up not followed both on the account held by the backend and on the Retailer
        // object the list gave out.
        assertFalse(Host.backend().account("anna@example.com").followed.contains(harbor.getId()));
        assertFalse(harbor.isFollowing());
        assertEquals("Kestrel Sports", ((Retailer) stores.getItemAtPosition(0)).getName());
        // The view at position 0 now belongs to Kestrel. It must show Kestrel's own followed icon
        // and be enabled, so Harbor's answer must not land on the row that was reused.
        ImageView kestrel = (ImageView) stores.getChildAt(0).findViewById(R.id.IV_retailer_followed);
        assertEquals(R.drawable.ic_followed_enable, shadowOf(kestrel.getDrawable()).getCreatedFromResId());
        assertTrue(kestrel.isEnabled());
    }

    @Test
    public void filter_sorts_prices_categories_and_retailers_and_cancel_resets() {
        SearchActivity search = openSearch();

        search.findViewById(R.id.search_filter).performClick();
        Host.settle();
        ((Spinner) search.findViewById(R.id.filter_sort_by)).setSelection(3);
        search.findViewById(R.id.price_click_area).performClick();
        Host.settle();
        Dialog price = ShadowDialog.getLatestDialog();
        ((RangeBar) price.findViewById(R.id.rangebar)).setRangePinsByValue(0, 100);
        button(price, DialogInterface.BUTTON_POSITIVE).performClick();

        search.findViewById(R.id.retail_click_area).performClick();
        Host.settle();
        Dialog retailers = ShadowDialog.getLatestDialog();
        ListView rows = listOf(retailers);
        // The row is found by Retailer id 6 rather than by position, so the order of the retailer
        // dialog does not matter; if no row has that id, kestrel stays -1.
        int kestrel = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (((Retailer) rows.getItemAtPosition(i)).getId() == 6) kestrel = i;
        }
        rows.performItemClick(rows.getChildAt(kestrel), kestrel, kestrel);
        button(retailers, DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        search.findViewById(R.id.category_click_area).performClick();
        Host.settle();
        AbsListView categories = (AbsListView) search.findViewById(android.R.id.list);
        // Only laid-out child rows are searched, so the "Sports" header must be among the rows
        // currently on screen.
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            if ("Sports".equals(((TextView) row.findViewById(R.id.category_header)).getText().toString())) {
                row.findViewById(R.id.category_check).performClick();
            }
        }
        // Back closes the category picker and returns to the filter, whose apply button then runs
        // the search with sort, price, retailer and category together.
        search.onBackPressed();
        Host.settle();

        search.findViewById(R.id.apply_filter).performClick();
        Host.settle();
        // The order of the four titles is asserted as well, so it checks the chosen sort along
        // with the filters.
        assertEquals(Arrays.asList("Trail running shoes", "Cushioned road runners",
                "Running jacket, windproof", "Seamless running tights"), titles(search));

        // The results are scrolled before cancelling, so the 30 below shows that cancel resets the
        // list to a fresh first page instead of keeping what was loaded.
        scrollToEnd(search);
        search.findViewById(R.id.search_filter).performClick();
        Host.settle();
        shadowOf(search).clickMenuItem(R.id.action_cancel);
        Host.settle();
        assertEquals(30, titles(search).size());
        scrollToEnd(search);
        assertEquals(36, titles(search).size());
    }

    @Test
    public void categories_search_keeps_only_matching_subcategories() {
        SearchActivity search = openSearch();
        search.findViewById(R.id.tab_categories).performClick();
        Host.settle();

        // The category search keeps a root only if something below it matches, and it trims that
        // root's subcategories to the ones that match.
        type(search, "running");
        AbsListView roots = (AbsListView) search.findViewById(android.R.id.list);
        assertEquals(1, roots.getCount());
        Category sports = (Category) roots.getItemAtPosition(0);
        assertEquals("Sports", sports.getTitle());
        List<String> subcategories = new ArrayList<String>();
        for (Category sub : sports.getSubCategory()) subcategories.add(sub.getTitle());
        assertEquals(Arrays.asList("Running"), subcategories);
    }

    @Test
    public void search_text_filters_the_tab_and_the_category_level_opened_next() {
        SearchActivity search = openSearch();

        // The query typed on the article tab is expected to survive a trip to the store tab and
        // back.
        type(search, "tent");
        search.findViewById(R.id.tab_stores).performClick();
        Host.settle();
        search.findViewById(R.id.tab_article).performClick();
        Host.settle();
        assertEquals(Arrays.asList("Ultralight trekking tent", "Two-person dome tent"), titles(search));

        search.findViewById(R.id.tab_categories).performClick();
        Host.settle();
        // The query typed on the category tab must still filter the second level after Sports is
        // opened, so only "Outdoor" shows there.
        type(search, "outdoor");
        AbsListView level1 = (AbsListView) search.findViewById(android.R.id.list);
        assertEquals(1, level1.getCount());
        assertEquals("Sports", ((Category) level1.getItemAtPosition(0)).getTitle());
        level1.performItemClick(level1.getChildAt(0), 0, 0);
        Host.settle();
        ExpandableListView level2 = (ExpandableListView) search.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < level2.getCount(); i++) {
            shown.add(((Category) level2.getItemAtPosition(i)).getTitle());
        }
        assertEquals(Arrays.asList("Outdoor"), shown);
    }

    @Test
    public void categories_browse_three_levels_to_offers() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.openDrawerItem(main, NavigationItems.CATEGORIES);
        AbsListView level1 = (AbsListView) main.findViewById(android.R.id.list);
        List<String> roots = new ArrayList<String>();
        for (int i = 0; i < level1.getCount(); i++) {
            roots.add(((Category) level1.getItemAtPosition(i)).getTitle());
        }
        assertEquals(Arrays.asList("Fashion", "Electronics", "Home", "Sports", "Food"), roots);
        int sports = roots.indexOf("Sports");
        // getChildAt counts only laid-out views, so the item's position is shifted by the first
        // visible position to find its view.
        level1.performItemClick(level1.getChildAt(sports - level1.getFirstVisiblePosition()), sports, sports);
        Host.settle();

        ExpandableListView level2 = (ExpandableListView) main.findViewById(android.R.id.list);
        // Level 2 is searched for "Tents" by title because its position among the subcategories is
        // not fixed.
        for (int i = 0; i < level2.getCount(); i++) {
            if ("Tents".equals(((Category) level2.getItemAtPosition(i)).getTitle())) {
                level2.performItemClick(level2.getChildAt(i - level2.getFirstVisiblePosition()), i, i);
                break;
            }
        }
        Host.settle();

        RecyclerView level3 = (RecyclerView) main.findViewById(android.R.id.list);
        // getOffersItemCount is used for the titles, while getItemCount (which may be larger) is
        // used to scroll to the adapter's last row.
        RecyclerOfferAdapter offers = (RecyclerOfferAdapter) level3.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < offers.getOffersItemCount(); i++) {
            titles.add(offers.getItem(i).getTitle());
        }
        assertEquals(Arrays.asList("Ultralight trekking tent", "Two-person dome tent"), titles);

        // the list has ended; turned while offline, the screen keeps it
        level3.scrollToPosition(offers.getItemCount() - 1);
        Host.settle();
        // The backend is stopped before the rotation, so the two offers after the turn can only
        // come from what the screen kept, not from a new request.
        Host.backend().stop();
        main = Host.rotate(main);
        offers = (RecyclerOfferAdapter) ((RecyclerView) main.findViewById(android.R.id.list)).getAdapter();
        assertEquals(2, offers.getOffersItemCount());
    }

    /** The OS pauses and stops the activity that another one covers, and restarts it after. */
    /** Logs in and opens the search from Home's menu, Home covered by it. */
    private static SearchActivity openSearch() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        cover(main);
        return Host.launch(SearchActivity.class, request);
    }

    /**
     * Pause comes before stop, as for an activity the OS covers; uncover runs the reverse calls.
     */
    private static void cover(MainActivity main) {
        Instrumentation os = InstrumentationRegistry.getInstrumentation();
        os.callActivityOnPause(main);
        os.callActivityOnStop(main);
    }

    private static void uncover(MainActivity main) {
        Instrumentation os = InstrumentationRegistry.getInstrumentation();
        // Restart, start and resume run in the order the OS uses when a stopped activity comes
        // back.
        os.callActivityOnRestart(main);
        os.callActivityOnStart(main);
        os.callActivityOnResume(main);
        Host.settle();
    }

    /**
     * Each change of text is followed by Host.settle, so the assertions that follow see the list
     * after the new query.
     */
    private static void type(SearchActivity search, String text) {
        ((TextView) search.findViewById(R.id.search_box)).setText(text);
        Host.settle();
    }

    private static void scrollToEnd(SearchActivity search) {
        Host.scrollToEnd((AbsListView) search.findViewById(android.R.id.list));
    }

    /**
     * Items are read from the adapter, not from child views, so rows that are not laid out still
     * count; items that are not Offers are skipped.
     */
    private static List<String> titles(SearchActivity search) {
        AbsListView list = (AbsListView) search.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Offer) titles.add(((Offer) o).getTitle());
        }
        return titles;
    }

    /**
     * The dialog may be the support library's AlertDialog or the platform one. These two classes
     * are unrelated, so each needs its own cast; any other Dialog fails the second cast.
     */
    private static Button button(Dialog dialog, int which) {
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            return ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        }
        return ((AlertDialog) dialog).getButton(which);
    }

    private static ListView listOf(Dialog dialog) {
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            return ((android.support.v7.app.AlertDialog) dialog).getListView();
        }
        return ((AlertDialog) dialog).getListView();
    }
}
