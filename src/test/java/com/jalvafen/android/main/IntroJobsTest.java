/*
 * Robolectric tests that act as a user on the intro slides, the navigation drawer, the settings
 * screens and the analytics queue, then check the fragment in MainActivity's container, the
 * backend account, stored preferences and queued events. The fields main, introIntent and intro
 * are shared across helpers: logInToIntro sets main, then openIntro takes the intro that main
 * started for a result, and endIntro hands the intro's result back to main. So openIntro must run
 * before endIntro. Helpers call Host.settle after each click so that later assertions see the work
 * that click started.
 */
package com.jalvafen.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvafen.android.BuildConfig;
import com.jalvafen.android.R;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.fragments.AddCardOverviewFragment;
import com.jalvafen.android.fragments.CardOverviewFragment;
import com.jalvafen.android.fragments.CategoriesFirstLevelFragment;
import com.jalvafen.android.fragments.HomeFragment;
import com.jalvafen.android.fragments.JalvafenIdFragment;
import com.jalvafen.android.fragments.NavigationDrawerFragment;
import com.jalvafen.android.fragments.OfferRetailerFragment;
import com.jalvafen.android.fragments.OfferSavedFragment;
import com.jalvafen.android.fragments.ReceiptSummaryFragment;
import com.jalvafen.android.fragments.RetailerOverviewFragment;
import com.jalvafen.android.fragments.SettingsDetailFragment;
import com.jalvafen.android.fragments.SettingsOverviewFragment;
import com.jalvafen.android.fragments.UsedLibrariesFragment;
import com.jalvafen.android.utility.PreferenceUtilities;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import androidx.test.platform.app.InstrumentationRegistry;

import io.keen.client.android.LocalKeenServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The intro, the drawer, settings and analytics. */
@RunWith(RobolectricTestRunner.class)
public class IntroJobsTest {

    /**
     * Activity under test, set by each test or by logInToIntro; every drawer and fragment helper
     * reads it.
     */
    private MainActivity main;
    /**
     * Intent main used to start the intro; endIntro passes it to receiveResult so main can match
     * the result to its own request.
     */
    private Intent introIntent;
    /**
     * Current intro activity, set by openIntro and used by clickNext and endIntro.
     */
    private AppIntroActivity intro;

    @Test
    public void intro_follows_the_chosen_stores_and_opens_the_tutorial_store() throws Exception {
        logInToIntro();
        String[] titles = intro.getResources().getStringArray(R.array.intro_titles);
        List<String> texts = Host.shownTexts(intro.getWindow().getDecorView());
        assertTrue(texts.contains(titles[0]));
        // "1 / 9" is the slide counter, so the intro must open on the first of nine slides.
        assertTrue(texts.contains("1 / 9"));

        // NEXT is clicked until the store dialog is showing, so this does not depend on which
        // slide holds it.
        AlertDialog stores = nextUntilStoreDialog();
        tapRetailer(stores, 3);
        tapRetailer(stores, 4);
        stores.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // TreeSet equality is by content, so the check holds whatever order the backend keeps the
        // followed ids in.
        assertEquals(new TreeSet<>(Arrays.asList(4, 6)), Host.backend().account("anna@example.com").followed);

        endIntro(R.id.BTN_open_store);
        assertTrue(shown(main) instanceof OfferRetailerFragment);
        // Pins the tutorial store to id 3, which is Harbor Fashion, so the store name asserted
        // next belongs to that store.
        assertEquals(3, BuildConfig.TUTORIAL_START_STORE_ID);
        assertTrue(Host.shownTexts(main.getWindow().getDecorView()).contains("Harbor Fashion"));
        // The intro counts as shown once an ending has been taken, and main records that in
        // preferences.
        assertTrue(PreferenceUtilities.isIntroShown(main));
    }

    @Test
    public void intro_endings_open_add_card_and_home() throws Exception {
        logInToIntro();
        // Confirms the store dialog without tapping any row, so the follow list is left as it was.
        goToLastSlide();
        endIntro(R.id.BTN_open_card);
        assertTrue(shown(main) instanceof AddCardOverviewFragment);

        openDrawerItem(NavigationItems.SETTINGS);
        // The intro preference starts the intro for a result again, and openIntro follows that
        // second start.
        clickPreference((SettingsOverviewFragment) shown(main), R.string.intro_key);
        openIntro();
        goToLastSlide();
        endIntro(R.id.BTN_open_home);
        assertTrue(shown(main) instanceof HomeFragment);
        // Ending on Home must also move the drawer's checked row back to Home.
        assertEquals(NavigationItems.HOME.getVisibleOrdinal(), drawerList().getCheckedItemPosition());
    }

    @Test
    public void intro_left_before_the_stores_arrive_shows_no_store_choice() throws Exception {
        main = StartApp.startLoggedIn("anna@example.com", "secret12");
        openDrawerItem(NavigationItems.SETTINGS);
        clickPreference((SettingsOverviewFragment) shown(main), R.string.intro_key);
        // get, unlike peek in openIntro, removes the started-activity entry, and the activity is
        // then built by hand so its lifecycle can be ended below.
        introIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<AppIntroActivity> opened = Robolectric.buildActivity(AppIntroActivity.class, introIntent).setup();
        intro = opened.get();
        // Only the main looper is idled here, not Host.settle as in clickNext, so back is pressed
        // before the stores arrive.
        for (int i = 0; i < 7; i++) {
            findButton(intro.getWindow().getDecorView(), "NEXT").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        intro.onBackPressed();
        // Pause, stop and destroy run the intro's teardown before main settles.
        opened.pause().stop().destroy();
        Host.settle();

        // Robolectric resets dialogs between tests, so null here means no dialog was shown at all
        // in this test.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(shown(main) instanceof SettingsOverviewFragment);
    }

    @Test
    public void drawer_items_open_their_screens_and_back_returns_home() {
        main = StartApp.startLoggedIn("anna@example.com", "secret12");
        // Each row pairs a visible drawer item with the fragment class it must open; HOME is last,
        // so the final back press below starts from Home.
        Object[][] screens = {
                {NavigationItems.RETAILERS, RetailerOverviewFragment.class},
                {NavigationItems.CATEGORIES, CategoriesFirstLevelFragment.class},
                {NavigationItems.SAVED, OfferSavedFragment.class},
                {NavigationItems.MY_CARDS, CardOverviewFragment.class},
                {NavigationItems.ADD_CARD, AddCardOverviewFragment.class},
                {NavigationItems.JALVAFEN_ID, JalvafenIdFragment.class},
                {NavigationItems.RECEIPTS, ReceiptSummaryFragment.class},
                {NavigationItems.SETTINGS, SettingsOverviewFragment.class},
                {NavigationItems.HOME, HomeFragment.class}};
        // Keeps the table in step with the drawer: a visible item that the table lacks fails here.
        assertEquals(screens.length, NavigationItems.getVisibleItems().length);
        for (Object[] screen : screens) {
            NavigationItems item = (NavigationItems) screen[0];
            openDrawerItem(item);
            assertEquals(screen[1], shown(main).getClass());
            assertEquals(item.getVisibleOrdinal(), drawerList().getCheckedItemPosition());
            // Opening Home leaves nothing to go back to, so the back check is skipped for it.
            if (item != NavigationItems.HOME) {
                main.onBackPressed();
                Host.settle();
                assertTrue(shown(main) instanceof HomeFragment);
                assertEquals(NavigationItems.HOME.getVisibleOrdinal(), drawerList().getCheckedItemPosition());
            }
        }

        // Back from Home with nothing stacked above it finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settings_open_retailer_switches_and_used_libraries() throws Exception {
        main = StartApp.startLoggedIn("anna@example.com", "secret12");
        openDrawerItem(NavigationItems.SETTINGS);
        SettingsOverviewFragment settings = (SettingsOverviewFragment) shown(main);
        // Retailer rows carry no fixed key, so the row is found by its title.
        clickPreference(settings, "Harbor Fashion");
        SettingsDetailFragment detail = (SettingsDetailFragment) shown(main);
        assertEquals("Harbor Fashion", detail.getTitle(main));
        // Harbor Fashion is retailer 3, so its switch is stored under the key generated for id 3.
        String key = PreferenceUtilities.generateNotificationId(main, 3);
        clickPreference(detail, main.getString(R.string.receive_notifications));
        SharedPreferences stored = main.getSharedPreferences(
                "com.jalvafen.android.fragments.SettingsDetailFragment.SETTINGS", 0);
        // getBoolean defaults to false, so true proves the single click stored the switch as on.
        assertTrue(stored.getBoolean(key, false));

        main.onBackPressed();
        Host.settle();
        // Used libraries is found by its preference key rather than by title.
        clickPreference((SettingsOverviewFragment) shown(main), R.string.used_libraries_key);
        UsedLibrariesFragment libraries = (UsedLibrariesFragment) shown(main);
        String[] names = main.getResources().getStringArray(R.array.used_libraries_names);
        // One list row per name in the resource array.
        assertEquals(names.length, libraries.getListAdapter().getCount());
        assertTrue(Host.shownTexts(libraries.getView()).contains(names[0]));
    }

    @Test
    public void analytics_events_are_queued_and_sent_on_pause() throws Exception {
        Activity login = StartApp.start();
        // Clears events from app start so the queue holds only what this test causes.
        LocalKeenServer.clear();
        login.findViewById(R.id.BTN_register).performClick();
        Host.settle();
        type(login, R.id.ET_first_name, "Ola");
        type(login, R.id.ET_last_name, "Nordmann");
        type(login, R.id.ET_email, "ola@example.com");
        type(login, R.id.ET_password, "olapass1");
        type(login, R.id.ET_repeat_password, "olapass1");
        ((CheckBox) login.findViewById(R.id.CB_terms_of_use)).setChecked(true);
        login.findViewById(R.id.BTN_accept).performClick();
        Host.settle();
        // The event is queued but not yet sent; it is sent only at the pause further down.
        JSONObject registration = LocalKeenServer.queued("Registration").get(0);
        assertEquals("Ola Nordmann", registration.getString("Name"));
        assertEquals("ola@example.com", registration.getString("Email"));
        assertFalse(registration.getBoolean("Facebook"));

        // The first activity started after registration is main; the next one is backed out so
        // that main is in front again.
        main = (MainActivity) Host.followStartedActivity();
        Host.followStartedActivity().onBackPressed();
        Host.settle();
        openDrawerItem(NavigationItems.JALVAFEN_ID);
        JSONObject idView = LocalKeenServer.queued("JalvafenID View").get(0);
        assertEquals(PreferenceUtilities.getJalvafenId(main), idView.getString("jalvafenID"));
        assertEquals(PreferenceUtilities.getToken(main), idView.getString("token"));
        assertEquals("android", idView.getString("platform"));

        // Pausing main must move every queued event to sent, leaving each queue empty.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        assertTrue(LocalKeenServer.queued("JalvafenID View").isEmpty());
        assertTrue(LocalKeenServer.queued("Registration").isEmpty());
        // JSONObject does not override equals, so events are compared by their JSON text.
        assertEquals(idView.toString(), LocalKeenServer.sent("JalvafenID View").get(0).toString());
        assertEquals(registration.toString(), LocalKeenServer.sent("Registration").get(0).toString());
    }

    /**
     * Logs in through the start screen: the first BTN_login click reaches the form, the fields are
     * filled, and the second click submits it, which leads to main and then to the intro.
     */
    private void logInToIntro() {
        Activity login = StartApp.start();
        login.findViewById(R.id.BTN_login).performClick();
        Host.settle();
        ((EditText) login.findViewById(R.id.ET_email)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.ET_password)).setText("secret12");
        login.findViewById(R.id.BTN_login).performClick();
        Host.settle();
        main = (MainActivity) Host.followStartedActivity();
        openIntro();
    }

    /** Follows the intro MainActivity started for its result. */
    private void openIntro() {
        // peek leaves the started-activity entry in place, so Host.followStartedActivity can still
        // take it below.
        introIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(AppIntroActivity.REQUEST_CODE, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        intro = (AppIntroActivity) Host.followStartedActivity();
    }

    /**
     * Has no click limit: it ends when an AlertDialog is showing, or fails once findButton finds
     * no NEXT button and returns null.
     */
    private AlertDialog nextUntilStoreDialog() {
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                || !ShadowDialog.getLatestDialog().isShowing()) {
            clickNext();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void goToLastSlide() {
        AlertDialog stores = nextUntilStoreDialog();
        // Confirming with no rows tapped keeps the account's followed stores as they were.
        stores.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private void clickNext() {
        findButton(intro.getWindow().getDecorView(), "NEXT").performClick();
        Host.settle();
    }

    /** Clicks an ending on the last slide; MainActivity gets the intro's result as from the OS. */
    private void endIntro(int buttonId) {
        intro.findViewById(buttonId).performClick();
        // Every ending button must finish the intro; the result is read only after that.
        assertTrue(intro.isFinishing());
        // Delivers the intro's result code and data to main as the system would, paired with the
        // original request intent.
        shadowOf(main).receiveResult(introIntent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        Host.settle();
    }

    /**
     * Depth-first search in child order; returns the first Button whose text equals the given text
     * exactly, or null if none matches.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static void tapRetailer(AlertDialog dialog, int retailerId) {
        ListView rows = dialog.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((Retailer) rows.getAdapter().getItem(i)).getId() == retailerId) {
                // ListView children cover only visible rows, so the adapter position is shifted by
                // the first visible position; an off-screen row has no child view.
                rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        // Fails the test when the dialog lists no such retailer.
        throw new AssertionError("no row for retailer " + retailerId);
    }

    private ListView drawerList() {
        NavigationDrawerFragment drawer = (NavigationDrawerFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer fragment's root view is its ListView, whose checked position is compared with
        // visible ordinals.
        return (ListView) drawer.getView();
    }

    private void openDrawerItem(NavigationItems item) {
        StartApp.openDrawerItem(main, item);
    }

    private void clickPreference(Fragment screen, int keyId) {
        // Looks the preference up by its key string, then clicks its row in the fragment's list.
        Preference p = ((com.github.machinarius.preferencefragment.PreferenceFragment) screen)
                .findPreference(main.getString(keyId));
        clickRow(screen, p);
    }

    private void clickPreference(Fragment screen, String title) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // String.valueOf turns a null title into "null", so rows without a title never match.
            if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
                clickRow(screen, row);
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /**
     * Matches the row by identity, not equals, and clicks it with a view built fresh by the
     * adapter, so the row need not be on screen.
     */
    private static void clickRow(Fragment screen, Object preference) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Settles after the click so the screen that the preference opens is in place for
                // the caller.
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Fragment shown(MainActivity a) {
        // The fragment currently in main's container, or null if none.
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
