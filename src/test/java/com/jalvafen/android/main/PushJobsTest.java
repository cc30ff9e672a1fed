/*
 * Robolectric tests that feed push payloads through Host.push as intents, then check the
 * notifications posted, the dialogs shown, the local broadcasts, the backend ratings and the
 * fragments opened by tapping notification intents. push builds the payload from a collapse key
 * and key/value pairs, notification() insists that exactly one notification is posted, and shown
 * reads the fragment in an activity's container. Tests that expect an offer notification first
 * turn on the retailer's switch through the settings screens with switchNotifications, because
 * offer pushes for retailers left off post nothing.
 */
package com.jalvafen.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.CarouselAdapter;
import com.jalvafen.android.adapters.HomeRecyclerViewAdapter;
import com.jalvafen.android.adapters.OfferRetailAdapter;
import com.jalvafen.android.communication.services.OfferNotificationService;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.fragments.HomeFragment;
import com.jalvafen.android.fragments.OfferDetailFragment;
import com.jalvafen.android.fragments.OfferRetailerFragment;
import com.jalvafen.android.fragments.ReceiptDetailFragment;
import com.jalvafen.android.fragments.ReceiptSummaryFragment;
import com.jalvafen.android.fragments.VoucherDetailFragment;
import com.jalvafen.android.interfaces.CarouselItem;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void offer_push_shows_the_offer_and_its_actions_open_it() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        switchNotifications(main, "Harbor Fashion");

        // Offer 1 of retailer 3 in category 3; every extra is sent as a string, as in a real push.
        Host.push(push("OFFERS_CATEGORY", "offerId", "1", "retailerId", "3", "categoryId", "3"));

        Notification n = notification();
        assertEquals("Floral summer dress", shadowOf(n).getContentText().toString());
        assertTrue(shown(Host.tap(n.contentIntent)) instanceof OfferDetailFragment);
        // Action 1 is the like action: it opens the offer and stores a rating of 1 for offer 1 on
        // the account.
        assertTrue(shown(Host.tap(n.actions[1].actionIntent)) instanceof OfferDetailFragment);
        assertEquals(Integer.valueOf(1), Host.backend().account("anna@example.com").ratings.get(1));
        Fragment store = shown(Host.tap(n.actions[0].actionIntent));
        assertTrue(store instanceof OfferRetailerFragment);
        // The store opened by action 0 gets the pushed category 3 as its category argument.
        assertEquals(3, store.getArguments().getInt("categoryIdKey"));
    }

    @Test
    public void liked_offer_from_a_push_is_not_liked_or_shown_again_after_a_turn() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        switchNotifications(main, "Harbor Fashion");
        Host.push(push("OFFERS_CATEGORY", "offerId", "1", "retailerId", "3", "categoryId", "3"));
        Intent like = shadowOf(notification().actions[1].actionIntent).getSavedIntent();
        // The like intent is built into an activity by hand so the test can recreate it with that
        // same intent.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, like).setup();
        Host.settle();
        assertEquals(Integer.valueOf(1), Host.backend().account("anna@example.com").ratings.get(1));
        opened.get().findViewById(R.id.action_favourite).performClick();
        Host.settle();
        // Tapping the favourite toggle on the liked offer removes its rating.
        assertEquals(null, Host.backend().account("anna@example.com").ratings.get(1));

        opened.recreate();
        Host.settle();
        // Recreating re-delivers the like intent, which must not store the rating again.
        assertEquals(null, Host.backend().account("anna@example.com").ratings.get(1));
        assertTrue(shown(opened.get()) instanceof OfferDetailFragment);
        opened.get().onBackPressed();
        Host.settle();
        // Back from the offer opened by the push lands on Home.
        assertTrue(shown(opened.get()) instanceof HomeFragment);
    }

    @Test
    public void offer_push_of_a_retailer_switched_off_shows_nothing() {
        StartApp.startLoggedIn("anna@example.com", "secret12");

        // The retailer switch was never turned on, so the push must post nothing.
        Host.push(push("OFFERS_CATEGORY", "offerId", "1", "retailerId", "3", "categoryId", "3"));

        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void offer_push_whose_retailer_fails_reports_that_offer() {
        StartApp.startLoggedIn("anna@example.com", "secret12");
        final List<Integer> failed = new ArrayList<>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the failed offer id; 0 stands in when the extra is absent.
                failed.add(intent.getIntExtra(OfferNotificationService.OFFER_ID_KEY, 0));
            }
        }, new IntentFilter(OfferNotificationService.NOTIFICATION));

        // Retailer 99 makes the retailer step fail, so a broadcast naming offer 1 is expected
        // instead of a notification.
        Host.push(push("OFFERS_CATEGORY", "offerId", "1", "retailerId", "99", "categoryId", "3"));

        // Exactly one broadcast, carrying offer id 1.
        assertEquals(Arrays.asList(1), failed);
    }

    @Test
    public void carousel_push_reloads_home_and_its_notification_opens_the_store() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        RecyclerView home = (RecyclerView) main.findViewById(android.R.id.list);
        home.scrollToPosition(home.getAdapter().getItemCount() - 1); // every followed offer is loaded
        Host.settle();
        // Offer count before the push, so the reload can be shown not to drop or duplicate offers.
        int offers = ((HomeRecyclerViewAdapter) home.getAdapter()).getOffersItemCount();
        // Adds carousel item 904 to the backend so that the push for that id can load it.
        Host.backend().carousel().add(new JSONObject("{\"id\":904,\"type\":\"link\",\"retailer\":6,"
                + "\"category_id\":24,\"title\":\"Trail running week\",\"description\":\"New trail shoes.\","
                + "\"image\":2001,\"images\":[2001],\"date\":\"2016-04-05 09:00:00\"}"));

        Host.push(push("CAROUSEL_CATEGORY", "carouselId", "904", "categoryId", "24"));

        // The carousel reload must leave the offers list at the same length.
        assertEquals(offers, ((HomeRecyclerViewAdapter) home.getAdapter()).getOffersItemCount());
        home.scrollToPosition(0);
        Host.settle();
        List<String> shown = new ArrayList<>();
        for (CarouselItem item : ((CarouselAdapter) ((ViewPager) main.findViewById(R.id.VP_carousel)).getAdapter()).getOffers()) {
            shown.add(item.getTitle());
        }
        // Home's 2 campaigns and 7 carousel items and the pushed item, each once.
        assertEquals(10, shown.size());
        // Ten distinct titles out of ten means no carousel item appears twice.
        assertEquals(10, new HashSet<>(shown).size());
        assertTrue(shown.containsAll(Arrays.asList("Rate five dresses", "Find your running shoe", "Trail running week")));
        Notification n = notification();
        // Content text is the retailer's name, a colon, then the item title.
        assertEquals("Kestrel Sports: Trail running week", shadowOf(n).getContentText().toString());
        MainActivity opened = (MainActivity) Host.tap(n.contentIntent);
        Fragment store = shown(opened);
        assertTrue(store instanceof OfferRetailerFragment);
        assertEquals("Kestrel Sports", ((OfferRetailerFragment) store).getTitle(main));

        // Rotated, with Home restored below the store, and then the next carousel push
        opened = Host.rotate(opened);
        Host.push(push("CAROUSEL_CATEGORY", "carouselId", "904", "categoryId", "24"));
        // A second carousel push after rotation must not replace the store on top with Home.
        assertTrue(shown(opened) instanceof OfferRetailerFragment);
    }

    @Test
    public void carousel_push_keeps_the_retailer_pages_offers_and_campaign() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.openDrawerItem(main, NavigationItems.RETAILERS);
        AbsListView retailers = (AbsListView) main.findViewById(android.R.id.list);
        retailers.performItemClick(retailers.getChildAt(0), 0, 0); // Harbor Fashion: 8 offers, a campaign
        Host.settle();
        RecyclerView offers = (RecyclerView) main.findViewById(android.R.id.list);
        offers.scrollToPosition(offers.getAdapter().getItemCount() - 1); // every offer is loaded
        Host.settle();

        // Carousel item 901 in category 3 reloads the carousel while Harbor Fashion's page is
        // open.
        Host.push(push("CAROUSEL_CATEGORY", "carouselId", "901", "categoryId", "3"));

        // All eight offers loaded before the push must remain afterwards.
        assertEquals(8, ((OfferRetailAdapter) offers.getAdapter()).getOfferCount());
        offers.scrollToPosition(0);
        Host.settle();
        List<String> shown = new ArrayList<>();
        for (CarouselItem item : ((CarouselAdapter) ((ViewPager) main.findViewById(R.id.VP_carousel)).getAdapter()).getOffers()) {
            shown.add(item.getTitle());
        }
        // The retailer's campaign must still be in its carousel after the reload.
        assertTrue(shown.contains("Rate five dresses"));
    }

    @Test
    public void voucher_push_in_front_asks_to_open_the_voucher() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");

        Host.push(push("VOUCHER", "voucherId", "72", "campaignId", "2"));

        // With the app in front, the voucher push asks through a dialog instead of a notification.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(shown(main) instanceof VoucherDetailFragment);
        // Opening from the dialog leaves no notification posted.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void voucher_push_in_the_background_notifies_and_its_tap_shows_it() {
        StartApp.startLoggedIn("anna@example.com", "secret12");
        // Sends the app to the background so the voucher push must notify rather than show a
        // dialog.
        Host.background();

        Host.push(push("VOUCHER", "voucherId", "72", "campaignId", "2"));

        Notification n = notification();
        assertEquals("10% off running shoes", shadowOf(n).getContentText().toString());
        assertTrue(shown(Host.tap(n.contentIntent)) instanceof VoucherDetailFragment);
    }

    @Test
    public void receipt_push_notifies_and_its_tap_opens_the_receipt() {
        StartApp.startLoggedIn("anna@example.com", "secret12");

        // A receipt push has no collapse_key and is built directly from its three string extras.
        Host.push(new Intent().putExtra("receiptId", "5002").putExtra("retailerId", "4").putExtra("posId", "41"));

        Notification n = notification();
        assertEquals(Host.app().getString(R.string.received_receipt), shadowOf(n).getContentTitle().toString());
        MainActivity opened = (MainActivity) Host.tap(n.contentIntent);
        assertTrue(shown(opened) instanceof ReceiptDetailFragment);
        assertTrue(Host.shownTexts(opened.getWindow().getDecorView()).contains("VE-0318-0412"));
        opened.onBackPressed();
        Host.settle();
        // Back from the receipt opened by the tap lands on the receipts summary.
        assertTrue(shown(opened) instanceof ReceiptSummaryFragment);
    }

    /** Settings, the retailer, and its "Receive notifications" switch, as the user taps them. */
    private static void switchNotifications(MainActivity main, String retailerName) {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer rows follow the visible items' order, so SETTINGS' index there is its row
        // position.
        int position = Arrays.asList(NavigationItems.getVisibleItems()).indexOf(NavigationItems.SETTINGS);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        Host.settle();
        clickPreference(shown(main), retailerName);
        clickPreference(shown(main), main.getString(R.string.receive_notifications));
        // Back leaves the settings screens so the test resumes from the screen below them.
        main.onBackPressed();
        Host.settle();
    }

    private static void clickPreference(Fragment fragment, String title) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                // Clicks with the adapter's own item id and a row view built fresh, so the row
                // need not be visible.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /**
     * Pairs data as key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException at
     * the last key.
     */
    private static Intent push(String collapseKey, String... data) {
        Intent push = new Intent().putExtra("collapse_key", collapseKey);
        for (int i = 0; i < data.length; i += 2) push.putExtra(data[i], data[i + 1]);
        return push;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification() {
        // Exactly one notification must be posted; any other count fails before a notification is
        // returned.
        assertEquals(1, shadowOf(notificationManager()).getAllNotifications().size());
        return shadowOf(notificationManager()).getAllNotifications().get(0);
    }

    private static Fragment shown(android.app.Activity activity) {
        // Activities returned by Host.tap are cast to MainActivity; any other activity type throws
        // ClassCastException.
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
