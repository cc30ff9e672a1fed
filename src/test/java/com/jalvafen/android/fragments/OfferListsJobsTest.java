/*
 * Robolectric tests that open the offers grid and the saved offers grid in the main activity,
 * logged in as one account. They check how many offers each grid holds after the first load and
 * after scrolling to its end, and that typing into the search view narrows the grid and clearing
 * it restores full paging. offers() reads titles straight from the grid's adapter, and type()
 * drives the search view. Each UI step is followed by Host.settle() before the next assertion.
 */
package com.jalvafen.android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SearchView;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfferListsJobsTest {

    @Test
    public void all_offers_page_and_search_on_the_server() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        // OFFERS is not among the drawer's visible rows; this is the drawer's own callback.
        main.onNavigationDrawerItemSelected(NavigationItems.OFFERS, false);
        Host.settle();
        GridView list = (GridView) main.findViewById(android.R.id.list);
        assertEquals(30, offers(list).size());

        Host.scrollToEnd(list);
        // One scroll to the end grows the grid from 30 to 36 titles.
        assertEquals(36, offers(list).size());

        type(main, "tent");
        // The expected titles are compared as an ordered list, so the search results must come
        // back in exactly this order.
        assertEquals(titles("Ultralight trekking tent", "Two-person dome tent"), offers(list));

        // An empty query leaves search mode, and paging must again reach 36 titles rather than
        // stopping at the filtered two.
        type(main, "");
        Host.scrollToEnd(list);
        assertEquals(36, offers(list).size());
    }

    @Test
    public void saved_offers_page_and_search_within_them() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        // Rates offer ids 1 through 32 with the value 1 on the backend account before the saved
        // page opens, so the saved list has more than one page to show.
        for (int id = 1; id <= 32; id++) {
            Host.backend().account("anna@example.com").ratings.put(id, 1);
        }
        StartApp.openDrawerItem(main, NavigationItems.SAVED);
        GridView list = (GridView) main.findViewById(android.R.id.list);
        assertEquals(30, offers(list).size());

        Host.scrollToEnd(list);
        assertEquals(33, offers(list).size());
        // A second scroll to the end must leave the count at 33, so the list asks for nothing more
        // once it has reached its end.
        Host.scrollToEnd(list);
        assertEquals(33, offers(list).size());

        type(main, "tent");
        assertEquals(titles("Two-person dome tent", "Ultralight trekking tent"), offers(list));

        type(main, "");
        Host.scrollToEnd(list);
        assertEquals(33, offers(list).size());
    }

    /**
     * The search action is clicked only when its view is found in the layout. The query is then
     * set on the first SearchView found in the decor view, with submit false, so only the
     * text-change path runs.
     */
    private static void type(MainActivity main, String text) {
        View item = main.findViewById(R.id.action_search);
        if (item != null) {
            item.performClick();
            Host.settle();
        }
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        search.setQuery(text, false);
        Host.settle();
    }

    /**
     * Depth-first, parent before children, returning the first view of the class or null when the
     * tree has none.
     */
    private static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Adapter items that are not Offer instances are skipped, so the list size counts offers only.
     */
    private static List<String> offers(GridView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Offer) titles.add(((Offer) o).getTitle());
        }
        return titles;
    }

    /**
     * Builds a mutable ArrayList so assertEquals can compare it element by element, in order, with
     * offers().
     */
    private static List<String> titles(String... t) {
        List<String> l = new ArrayList<String>();
        for (String s : t) l.add(s);
        return l;
    }
}
