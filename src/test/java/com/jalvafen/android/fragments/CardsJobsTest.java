/*
 * Robolectric tests that drive MainActivity through the card screens: the tabbed My Cards pager,
 * adding a card from the Add card list with a scanned number, adding one from a store page, the
 * detail screens of a Jalvafen card and of an own card, and editing a card number. Each test logs
 * in as the same account through StartApp, taps views or menu items, and calls Host.settle()
 * before checking the result. Checks cover views, toasts, the fragment held in R.id.container, and
 * the card records that Host.backend() keeps for the account. The private helpers find views by
 * tag, by class or by menu item id, and cardOf maps a retailer id to that account's card JSON, so
 * every check against the server goes through it.
 */
package com.jalvafen.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.views.AutoClearingSearchView;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Runs under Robolectric, so the tab host, pager, dialogs, toasts and started intents are shadows
 * that the tests can read directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsJobsTest {

    /**
     * Page 1 of the pager shows two cards, Mirabel Pharmacy first, each drawn in its own colour.
     * The tab labels must follow the string resources in tab order, and selecting a tab must move
     * the pager. Tapping the first Jalvafen card opens its detail, and the add action opens the
     * add-card overview.
     */
    @Test
    public void my_cards_stacks_each_card_in_its_retailer_colour_and_opens_it() throws Exception {
        MainActivity main = myCards();

        // Pager pages are found by a tag equal to their position. Tab 2 moving the pager to item 2
        // below relies on the same numbering.
        View page = pager(main).findViewWithTag(1);
        ViewGroup stack = (ViewGroup) page.findViewById(R.id.RV_card_list);
        assertEquals(2, stack.getChildCount());
        assertEquals("Mirabel Pharmacy", ((TextView) stack.getChildAt(0).findViewById(R.id.TV_retailer_name)).getText().toString());
        // Colours are full ARGB ints with alpha FF, because colour() returns the
        // GradientDrawable's default colour as an int.
        assertEquals(0xFFC73E1D, colour(stack.getChildAt(0)));
        assertEquals(0xFF1B998B, colour(stack.getChildAt(1)));

        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(R.id.tabhost);
        // FragmentTabHost does not expose indicator labels, so each tab spec is read through its
        // Robolectric shadow. The inline array maps index i to the tags "jalvafen", "other" and
        // "vouchers".
        ShadowTabHost tabShadow = Shadow.extract(tabs);
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabShadow.getSpecByTag(new String[] {"jalvafen", "other", "vouchers"}[i]));
            labels[i] = spec.getIndicatorLabel();
        }
        assertEquals(Arrays.asList(main.getString(R.string.app_name), main.getString(R.string.other),
                main.getString(R.string.vouchers)), Arrays.asList(labels));
        // The pager position is asserted without settling, so the tab change must move the pager
        // synchronously.
        tabs.setCurrentTab(2);
        assertEquals(2, pager(main).getCurrentItem());
        tabs.setCurrentTab(0);
        // The first card on page 0 is the Jalvafen card. A click on it must open
        // CardDetailFragment, while own cards open CardNQDetailFragment.
        Host.settle();
        View jalvafen = ((ViewGroup) pager(main).findViewWithTag(0).findViewById(R.id.RV_card_list)).getChildAt(0);
        jalvafen.performClick();
        Host.settle();
        assertTrue(shown(main) instanceof CardDetailFragment);

        // Back returns to the overview before the options-menu add action is clicked. The add
        // action must then replace the overview with AddCardOverviewFragment.
        main.onBackPressed();
        Host.settle();
        shadowOf(main).clickMenuItem(R.id.action_add);
        Host.settle();
        assertTrue(shown(main) instanceof AddCardOverviewFragment);
    }

    /**
     * Opens My Cards through tapDrawerItem and does not settle before rotating. The voucher page,
     * tag 2, must still list both cards once tab 2 is selected on the recreated activity.
     */
    @Test
    public void my_cards_turned_before_the_vouchers_arrive_still_show_the_vouchers() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.tapDrawerItem(main, NavigationItems.MY_CARDS);
        // Only the started services and the main looper are run here, not Host.settle(), so the
        // rotation below happens with the loading only partly done.
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        // Host.rotate returns the recreated activity. The old reference is dropped because its
        // views no longer belong to the shown window.
        main = Host.rotate(main);
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
        Host.settle();

        ViewGroup stack = (ViewGroup) pager(main).findViewWithTag(2).findViewById(R.id.RV_card_list);
        assertEquals(2, stack.getChildCount());
    }

    /**
     * The retailer list leaves out Mirabel Pharmacy, which this account already has a card for
     * (page 1 above), and Nordlys Bakery. Searching "ink" keeps only matching names. Linking with
     * an empty number is refused, and a scanned number is linked and stored as the card for
     * retailer id 9.
     */
    @Test
    public void add_card_picks_a_retailer_scans_the_number_and_links_it() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.openDrawerItem(main, NavigationItems.ADD_CARD);
        ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
        List<String> texts = Host.shownTexts(list);
        assertTrue(texts.contains("Inkwell Books"));
        assertFalse(texts.contains("Mirabel Pharmacy"));
        assertFalse(texts.contains("Nordlys Bakery"));
        // The search widget is an action-bar item, so it is found through actionItem. The expanded
        // AutoClearingSearchView is then located by class anywhere in the decor view.
        actionItem(main, R.id.action_search).performClick();
        Host.settle();
        SearchView search = (SearchView) findView(main.getWindow().getDecorView(), AutoClearingSearchView.class);
        // Setting the query with submit false filters the list as text is typed, without
        // submitting: "ink" keeps Inkwell Books and drops Kestrel Sports.
        search.setQuery("ink", false);
        Host.settle();
        texts = Host.shownTexts(list);
        assertTrue(texts.contains("Inkwell Books"));
        assertFalse(texts.contains("Kestrel Sports"));

        clickRetailer(list, "Inkwell Books");
        // With nothing in ET_card_id, the link button must put the no_card_id error on that field
        // and stay on the form.
        main.findViewById(R.id.BTN_link).performClick();
        Host.settle();
        assertEquals(main.getString(R.string.no_card_id), ((EditText) main.findViewById(R.id.ET_card_id)).getError().toString());

        main.findViewById(R.id.IB_qrcode).performClick();
        // Host.answerScan hands the screen a scan result with the text "INK-4471" and the format
        // CODE_39. That text then fills the card id used by the next link.
        Host.answerScan(main, "INK-4471", "CODE_39");
        main.findViewById(R.id.BTN_link).performClick();
        Host.settle();

        assertEquals(main.getString(R.string.card_add_success), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof CardOverviewFragment);
        JSONObject added = cardOf(9);
        assertEquals("INK-4471", added.optString("cardId"));
    }

    /**
     * Reaches the card form from the Harbor Fashion store page and links without typing a number.
     * The app must return to that store page, whose button reads my_card, and the server card for
     * retailer id 3 must have cardId "-".
     */
    @Test
    public void adding_a_card_from_a_store_page_goes_back_to_the_store() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.openDrawerItem(main, NavigationItems.RETAILERS);
        ListView retailers = (ListView) main.findViewById(android.R.id.list);
        int pos = 0;
        while (!Host.shownTexts(retailers.getChildAt(pos)).toString().contains("Harbor Fashion")) pos++;
        retailers.performItemClick(retailers.getChildAt(pos), pos, pos);
        Host.settle();
        main.findViewById(R.id.BTN_my_card).performClick();
        Host.settle();
        main = Host.rotate(main); // the store page below the card form has no view now
        main.findViewById(R.id.BTN_link).performClick();
        Host.settle();

        assertEquals(main.getString(R.string.card_add_success), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof OfferRetailerFragment);
        assertEquals(main.getString(R.string.my_card), ((Button) main.findViewById(R.id.BTN_my_card)).getText().toString());
        assertEquals("-", cardOf(3).optString("cardId"));
    }

    /**
     * The server's points for retailer id 4 are changed before the card is opened. Seeing 175 on
     * the detail therefore shows the detail reads the points fresh from the server, not from the
     * overview's data.
     */
    @Test
    public void jalvafen_card_detail_refreshes_its_points_from_the_server() throws Exception {
        MainActivity main = myCards();
        cardOf(4).put("points", 175);
        View card = ((ViewGroup) pager(main).findViewWithTag(0).findViewById(R.id.RV_card_list)).getChildAt(0);
        card.performClick();
        Host.settle();

        List<String> texts = Host.shownTexts(main.findViewById(R.id.container));
        // Passing texts.toString() as the message prints every shown text when the check fails.
        assertTrue(texts.toString(), texts.contains("Voltaro Electronics"));
        assertTrue(texts.toString(), texts.contains("175"));
        assertTrue(texts.contains("268 times"));
        assertEquals(0xFF3B3B98, colour(main.findViewById(R.id.LL_card_container)));

        // The phone, location and website icons each start an activity, read in order with
        // getNextStartedActivity. Phone gives ACTION_DIAL with a tel: URI, location a geo: URI,
        // and website the retailer's https address.
        main.findViewById(R.id.IV_phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:020 555 0104", dial.getData().toString());
        main.findViewById(R.id.IV_location).performClick();
        assertEquals("geo", shadowOf(main).getNextStartedActivity().getData().getScheme());
        main.findViewById(R.id.IV_website).performClick();
        assertEquals("https://voltaro.example", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    /**
     * Index 0 on the own-card page is the card of retailer id 7. Its detail shows the number as
     * text and as a bitmap barcode. Two favourite taps set and then clear "favorite" on the
     * server, ending enabled with the plain like icon. Removing it after the confirm dialog
     * deletes the server card, so cardOf returns null, and returns to the overview.
     */
    @Test
    public void own_card_detail_shows_its_barcode_toggles_favourite_twice_and_removes_it() throws Exception {
        MainActivity main = openOwnCard(0);
        List<String> texts = Host.shownTexts(main.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.contains("8712345678906"));
        assertTrue(((ImageView) main.findViewById(R.id.IV_barcode)).getDrawable() instanceof BitmapDrawable);

        actionItem(main, R.id.action_favourite).performClick();
        Host.settle();
        assertTrue(cardOf(7).optBoolean("favorite"));
        actionItem(main, R.id.action_favourite).performClick();
        Host.settle();
        assertFalse(cardOf(7).optBoolean("favorite"));
        // The menu item behind the action view is read through getItemData, because the enabled
        // state and icon live on the MenuItem, not on the view.
        MenuItem favourite = ((MenuView.ItemView) actionItem(main, R.id.action_favourite)).getItemData();
        assertTrue(favourite.isEnabled());
        assertEquals(R.drawable.ic_action_like, shadowOf(favourite.getIcon()).getCreatedFromResId());

        main.findViewById(R.id.IV_location).performClick();
        assertEquals("geo", shadowOf(main).getNextStartedActivity().getData().getScheme());
        main.findViewById(R.id.IV_website).performClick();
        assertEquals("https://mirabel-pharmacy.example", shadowOf(main).getNextStartedActivity().getData().toString());

        shadowOf(main).clickMenuItem(R.id.action_remove);
        Host.settle();
        // The remove action only asks first, so the positive button of the latest alert dialog
        // must be clicked before the card is deleted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(main.getString(R.string.remove_card_success), ShadowToast.getTextOfLatestToast());
        assertNull(cardOf(7));
        assertTrue(shown(main) instanceof CardOverviewFragment);
    }

    /**
     * Index 1 on the own-card page is the card of retailer id 8. The edit form reuses ET_card_id
     * and BTN_link. After the edit, the app returns to CardNQDetailFragment showing the new
     * number, and the server keeps it.
     */
    @Test
    public void editing_a_card_number_keeps_it_on_the_server_and_shows_it() throws Exception {
        MainActivity main = openOwnCard(1);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        Host.settle();
        ((EditText) main.findViewById(R.id.ET_card_id)).setText("GF00998877");
        main.findViewById(R.id.BTN_link).performClick();
        Host.settle();

        assertEquals(main.getString(R.string.card_edit_success), ShadowToast.getTextOfLatestToast());
        assertEquals("GF00998877", cardOf(8).optString("cardId"));
        assertTrue(shown(main) instanceof CardNQDetailFragment);
        assertEquals("GF00998877", ((TextView) main.findViewById(R.id.TV_card_id)).getText().toString());
    }

    /**
     * Logs in and opens My Cards through openDrawerItem. Every card test except the vouchers one
     * starts here.
     */
    private static MainActivity myCards() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.openDrawerItem(main, NavigationItems.MY_CARDS);
        return main;
    }

    /**
     * Selects tab 1 and taps the retailer-info area of the card at that index, counted from the
     * top of the stack. An index past the last card makes getChildAt return null, and the click
     * throws a NullPointerException.
     */
    private static MainActivity openOwnCard(int index) {
        MainActivity main = myCards();
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
        Host.settle();
        ViewGroup stack = (ViewGroup) pager(main).findViewWithTag(1).findViewById(R.id.RV_card_list);
        stack.getChildAt(index).findViewById(R.id.LL_retailer_info).performClick();
        Host.settle();
        return main;
    }

    /**
     * Looks only at rows currently attached to the list, not at every adapter position. The child
     * index is passed as the flat position, and the id comes from the adapter at that position.
     * Settles after the click and fails with the retailer's name if no attached row shows it.
     */
    private static void clickRetailer(ExpandableListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.shownTexts(row).contains(name)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The action bar's button of a menu item. */
    private static View actionItem(MainActivity main, int id) {
        // Searches the whole decor view because action-bar buttons sit outside the activity's
        // content view.
        View found = findItemView(main.getWindow().getDecorView(), id);
        if (found == null) throw new AssertionError("no action item " + id);
        return found;
    }

    /**
     * Depth-first, pre-order search that can return the root itself. Returns the first view of the
     * class, or null when none is attached.
     */
    private static View findView(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findView(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same traversal as findView, but matches menu item views whose MenuItem has the given id. An
     * item that has no attached ItemView is not found.
     */
    private static View findItemView(View v, int id) {
        if (v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData().getItemId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findItemView(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ViewPager pager(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.VP_card_list_container);
    }

    /**
     * Returns whichever fragment currently occupies R.id.container, the single place screen
     * fragments are swapped in.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Assumes the background is a GradientDrawable; any other background throws
     * ClassCastException. getColor returns a ColorStateList, and its default colour is the value
     * compared.
     */
    private static int colour(View card) {
        return ((GradientDrawable) card.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Linear scan of the account's cards returning the first with that retailerId, or null. optInt
     * gives 0 for a missing or non-numeric id, so cardOf(0) would also match such cards.
     */
    private static JSONObject cardOf(int retailerId) {
        for (JSONObject c : Host.backend().account("anna@example.com").cards) {
            if (c.optInt("retailerId") == retailerId) return c;
        }
        return null;
    }
}
