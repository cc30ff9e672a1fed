/*
 * Robolectric tests for the account flows: email log in, registration and its field checks, terms
 * of use, password reset by mailed code, Facebook log in, log out, settings and the device token.
 * Tests start through StartApp or Robolectric and act with click(), which performs a click and
 * settles, and with type(), which only sets text. The outcome is then checked against backend
 * state from Host.backend(), the stored token and id, field errors, toasts and started intents.
 * Facebook outcomes are chosen beforehand through FacebookUser.set and FacebookUser.setError.
 * Helpers whose names end in Unanswered click without settling, so a test can press back, run
 * services or stop the backend before the reply comes in.
 */
package com.jalvafen.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.FacebookUser;
import com.jalvafen.android.R;
import com.jalvafen.android.fragments.HomeFragment;
import com.jalvafen.android.fragments.LoginRegisterFragment;
import com.jalvafen.android.fragments.RegisterMainFragment;
import com.jalvafen.android.fragments.SettingsOverviewFragment;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.utility.GCMUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;
import com.jalvafen.backend.Backend;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The account jobs: log in, register, terms, reset a password, Facebook, log out, device token. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void log_in_with_email_opens_home() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");

        // The backend session found by the stored token must be the account whose profile email
        // was typed, and the stored id must be that account's id.
        Backend.Account anna = Host.backend().session(PreferenceUtilities.getToken(main));
        assertEquals("anna@example.com", anna.profile.getString("email"));
        assertEquals(anna.id(), PreferenceUtilities.getId(main));
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void log_in_keeps_no_password_on_the_device() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");

        // Scans every value in the account preferences file, so the password may not be kept under
        // any key.
        assertFalse(main.getSharedPreferences("com.jalvafen.android.preferences.account", Context.MODE_PRIVATE)
                .getAll().containsValue("secret12"));
    }

    @Test
    public void wrong_password_shows_the_servers_message() throws Exception {
        Activity login = openLogin();
        type(login, R.id.ET_email, "anna@example.com");
        type(login, R.id.ET_password, "wrong-one");
        click(login, R.id.BTN_login);

        assertEquals("The email address or password is not correct.", ShadowToast.getTextOfLatestToast());
        // After the refusal, the login button must be enabled again and no activity may have
        // started.
        assertTrue(login.findViewById(R.id.BTN_login).isEnabled());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void leaving_the_login_before_its_reply_stays_on_the_first_screen() throws Exception {
        Activity login = openLogin();
        type(login, R.id.ET_email, "anna@example.com");
        type(login, R.id.ET_password, "secret12");
        // Clicked without settling, so back is pressed while the login request is still
        // outstanding.
        login.findViewById(R.id.BTN_login).performClick();
        login.onBackPressed();
        Host.settle();

        assertTrue(shown(login) instanceof LoginRegisterFragment);
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void empty_fields_show_their_errors() throws Exception {
        Activity login = openLogin();
        click(login, R.id.BTN_login);

        assertEquals(login.getString(R.string.no_email), error(login, R.id.ET_email));
        assertEquals(login.getString(R.string.no_password), error(login, R.id.ET_password));
        // The boolean from Host.runStartedServices() must be false, showing that the empty form
        // started no request.
        assertFalse(Host.runStartedServices());
    }

    @Test
    public void register_makes_the_account_and_logs_in() throws Exception {
        Activity login = StartApp.start();
        click(login, R.id.BTN_register);
        // The first and last names are given as Unicode escapes for non-ASCII letters.
        fillRegistration(login, "\u0141ucja", "Wi\u015bniewska", "lucja@example.com", "lucjapass", "lucjapass");
        ((CheckBox) login.findViewById(R.id.CB_terms_of_use)).setChecked(true);
        click(login, R.id.BTN_accept);

        Backend.Account lucja = Host.backend().account("lucja@example.com");
        assertEquals("\u0141ucja Wi\u015bniewska", lucja.profile.getString("name")); // sent as UTF-8
        assertEquals(lucja, Host.backend().session(PreferenceUtilities.getToken(login)));
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void register_checks_show_their_errors() throws Exception {
        Activity login = StartApp.start();
        click(login, R.id.BTN_register);
        // Accepting an empty form must set all five field errors, the terms checkbox included.
        click(login, R.id.BTN_accept);

        assertEquals(login.getString(R.string.not_agreed_tos), error(login, R.id.CB_terms_of_use));
        assertEquals(login.getString(R.string.no_password), error(login, R.id.ET_password));
        assertEquals(login.getString(R.string.no_email), error(login, R.id.ET_email));
        assertEquals(login.getString(R.string.no_last_name), error(login, R.id.ET_last_name));
        assertEquals(login.getString(R.string.no_first_name), error(login, R.id.ET_first_name));

        // Three errors are expected: a password that is too short, a repeat that differs, and an
        // email with nothing after the @. The first name is valid and gets no error, and no
        // account is created.
        fillRegistration(login, "Ola", "Nordmann", "ola@", "short", "shorter");
        click(login, R.id.BTN_accept);

        assertEquals(login.getString(R.string.passwords_differ), error(login, R.id.ET_repeat_password));
        assertEquals(login.getString(R.string.password_too_short), error(login, R.id.ET_password));
        assertEquals(login.getString(R.string.email_not_valid), error(login, R.id.ET_email));
        assertEquals(null, error(login, R.id.ET_first_name));
        assertEquals(null, Host.backend().account("ola@"));
    }

    @Test
    public void a_turn_keeps_the_register_screen_and_what_was_typed() throws Exception {
        // setup() runs the activity up to resumed. recreate() then rebuilds it the way a
        // configuration change does.
        ActivityController<LoginActivity> turned = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = turned.get();
        click(login, R.id.BTN_register);
        type(login, R.id.ET_first_name, "Ola");

        // The rebuilt activity must keep the register fragment, the typed first name and the
        // register title.
        login = turned.recreate().get();
        Host.settle();
        assertTrue(shown(login) instanceof RegisterMainFragment);
        assertEquals("Ola", text(login, R.id.ET_first_name));
        assertEquals(login.getString(R.string.register), login.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void terms_of_use_open_from_the_register_screen() throws Exception {
        Activity login = StartApp.start();
        click(login, R.id.BTN_register);
        TextView terms = (TextView) login.findViewById(R.id.TV_terms_of_use);
        Spanned text = (Spanned) terms.getText();
        assertEquals("I agree to the terms of use of Jalvafen.", text.toString());
        // The first clickable span's onClick is called directly with the text view, standing in
        // for a tap on the link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        Host.settle();

        TextView title = (TextView) login.findViewById(R.id.TV_terms_of_use_title);
        assertTrue(title.isShown());
        assertFalse(((TextView) login.findViewById(R.id.TV_terms_of_use_text)).getText().toString().isEmpty());
    }

    @Test
    public void forgot_password_mails_a_code_that_sets_the_new_password() throws Exception {
        Activity login = requestResetCode("anna@example.com");
        assertEquals(login.getString(R.string.code_mail_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("anna@example.com", text(login, R.id.ET_email));

        // The code comes from the backend's last reset mail, so it always matches the request made
        // just before.
        type(login, R.id.ET_code, Host.backend().lastResetCode());
        type(login, R.id.ET_password, "newpass1");
        click(login, R.id.BTN_enter_code);

        Backend.Account anna = Host.backend().account("anna@example.com");
        assertEquals("newpass1", anna.profile.getString("password"));
        assertEquals(anna, Host.backend().session(PreferenceUtilities.getToken(login)));
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void wrong_reset_code_shows_the_servers_message() throws Exception {
        Activity login = requestResetCode("anna@example.com");
        String code = Host.backend().lastResetCode();
        // Picks a code that is sure to be wrong. If the real code is "000000", the test types
        // "111111"; otherwise it types "000000".
        type(login, R.id.ET_code, code.equals("000000") ? "111111" : "000000");
        type(login, R.id.ET_password, "newpass1");
        click(login, R.id.BTN_enter_code);

        assertEquals("The reset code is not correct.", ShadowToast.getTextOfLatestToast());
        // The refused code must leave the stored password unchanged.
        assertEquals("secret12", Host.backend().account("anna@example.com").profile.getString("password"));
    }

    @Test
    public void leaving_the_code_screen_before_its_reply_stays_on_the_reset_screen() throws Exception {
        Activity login = sendResetCodeUnanswered();
        login.onBackPressed();
        Host.settle();

        assertTrue(login.findViewById(R.id.BTN_send).isShown());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void failed_login_after_a_reset_returns_to_the_first_screen() throws Exception {
        Activity login = sendResetCodeUnanswered();
        // Running the services answers the code request. Stopping the backend then makes the login
        // that follows fail, which must leave the first screen with an empty back stack.
        Host.runStartedServices();
        Host.backend().stop();
        Host.settle();

        assertTrue(shown(login) instanceof LoginRegisterFragment);
        assertEquals(0, ((LoginActivity) login).getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void facebook_login_with_a_known_token_logs_in() throws Exception {
        Activity login = StartApp.start();
        // FacebookUser is set through static calls, so the error is cleared before each Facebook
        // test and right after the one that sets it.
        FacebookUser.setError(null);
        FacebookUser.set(new FacebookUser("fb-anna", "4711", "Anna", "Berg", "anna@example.com", "female"));
        click(login, R.id.BTN_facebook);

        assertEquals(Host.backend().account("anna@example.com"),
                Host.backend().session(PreferenceUtilities.getToken(login)));
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void facebook_login_with_an_unknown_token_opens_a_filled_register_screen() throws Exception {
        Activity login = StartApp.start();
        FacebookUser.setError(null);
        FacebookUser.set(new FacebookUser("fb-ola", "4712", "Ola", "Nordmann", "ola@example.com", "male"));
        click(login, R.id.BTN_facebook);

        assertTrue(shown(login) instanceof RegisterMainFragment);
        assertEquals("Ola", text(login, R.id.ET_first_name));
        assertEquals("Nordmann", text(login, R.id.ET_last_name));
        assertEquals("ola@example.com", text(login, R.id.ET_email));
        assertTrue(((RadioButton) login.findViewById(R.id.RB_male)).isChecked());

        fillRegistration(login, "Ola", "Nordmann", "ola@example.com", "olapass1", "olapass1");
        ((CheckBox) login.findViewById(R.id.CB_terms_of_use)).setChecked(true);
        click(login, R.id.BTN_accept);

        assertEquals("fb-ola", Host.backend().account("ola@example.com").facebookToken);
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void facebook_cancel_and_error_show_their_toasts() throws Exception {
        Activity login = StartApp.start();
        FacebookUser.setError(null);
        // A null user gives the cancel toast. A set error gives the error toast and leaves the
        // first screen in place.
        FacebookUser.set(null);
        click(login, R.id.BTN_facebook);
        assertEquals(login.getString(R.string.facebook_login_cancel), ShadowToast.getTextOfLatestToast());

        FacebookUser.setError("Facebook cannot be reached");
        click(login, R.id.BTN_facebook);
        FacebookUser.setError(null);
        assertEquals(login.getString(R.string.facebook_login_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(login) instanceof LoginRegisterFragment);
    }

    @Test
    public void log_out_clears_the_account_and_shows_the_login_choice() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        // The account must have at least one non-empty card preferences file before logging out,
        // so the later count of 0 shows that logging out removed them.
        assertTrue(savedCardFiles(main) > 0);
        StartApp.openDrawerItem(main, NavigationItems.SETTINGS);
        SettingsOverviewFragment overview = (SettingsOverviewFragment) shown(main);
        Preference logout = overview.findPreference(main.getString(R.string.logout_key));
        ListView list = (ListView) overview.getView().findViewById(android.R.id.list);
        // The logout preference is found among the adapter items by identity, then clicked with a
        // view freshly made for its row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == logout) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Host.settle();

        assertFalse(PreferenceUtilities.isLoggedIn(main));
        // After logging out, the stored token must be the empty string.
        assertEquals("", PreferenceUtilities.getToken(main));
        assertEquals(0, savedCardFiles(main));
        assertTrue(main.isFinishing());
        // Host.followStartedActivity() gives the activity started on logout, which must show the
        // login button.
        Activity login = Host.followStartedActivity();
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.BTN_login).isShown());
    }

    @Test
    public void main_closed_before_the_device_token_reply_keeps_no_receiver() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        // A second main activity is built and taken all the way to destroyed. sendBroadcast
        // returns false only when no registered receiver matches, so no receiver for this action
        // may remain.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();

        assertFalse(LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("com.jalvafen.android.communication.services.updatedevicetokenservice")));
    }

    @Test
    public void settings_turned_still_list_the_retailers() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.openDrawerItem(main, NavigationItems.SETTINGS);
        // The retailer count is taken before the turn. After recreation, the category must hold
        // the same count and no loading row.
        int count = retailersCategory(main).getPreferenceCount();

        main = Host.rotate(main);

        PreferenceCategory retailers = retailersCategory(main);
        assertEquals(null, retailers.findPreference(main.getString(R.string.loading_preference)));
        assertEquals(count, retailers.getPreferenceCount());
    }

    @Test
    public void settings_left_before_their_retailers_fail_keep_the_app_running() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        // The settings item is tapped and left at once. The backend is stopped so the retailer
        // request fails after the settings screen is gone, and home must still be shown.
        StartApp.tapDrawerItem(main, NavigationItems.SETTINGS);
        main.onBackPressed();
        Host.backend().stop();
        Host.settle();

        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void main_activity_sends_the_device_token_to_the_server() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");

        String deviceToken = GCMUtilities.getRegistrationId(main);
        // The device token must be non-empty and equal to the one stored in the account's profile
        // on the backend.
        assertFalse(deviceToken.isEmpty());
        assertEquals(deviceToken, Host.backend().account("anna@example.com").profile.getString("deviceToken"));
    }

    /** The card files on disk that still hold a card. */
    private static int savedCardFiles(Activity a) {
        int n = 0;
        // list() gives null when the shared_prefs directory does not exist, and that case counts
        // as zero files.
        String[] names = new File(a.getApplicationInfo().dataDir, "shared_prefs").list();
        for (String name : names == null ? new String[0] : names) {
            // Strips the extension to get the preferences name. For example, "a_pref_card_2.xml"
            // becomes "a_pref_card_2".
            String file = name.replace(".xml", "");
            // A file counts only if its name contains "_pref_card_" and it still holds at least
            // one entry.
            if (file.contains("_pref_card_") && !a.getSharedPreferences(file, 0).getAll().isEmpty()) n++;
        }
        return n;
    }

    private static PreferenceCategory retailersCategory(MainActivity main) {
        SettingsOverviewFragment overview = (SettingsOverviewFragment) shown(main);
        // The retailers category is looked up by its key string in the settings overview fragment
        // shown in the container.
        return (PreferenceCategory) overview.findPreference(main.getString(R.string.retailers_category_key));
    }

    /**
     * Starts the app and clicks the login choice, which leads to the email login form.
     */
    private static Activity openLogin() {
        Activity login = StartApp.start();
        click(login, R.id.BTN_login);
        return login;
    }

    /** Sends the mailed reset code with a new password, leaving the reply to the caller. */
    private static Activity sendResetCodeUnanswered() {
        // Requests a code, then types the mailed code and a new password. The final click is not
        // settled, so the reply is left to the caller.
        Activity login = requestResetCode("anna@example.com");
        type(login, R.id.ET_code, Host.backend().lastResetCode());
        type(login, R.id.ET_password, "newpass1");
        login.findViewById(R.id.BTN_enter_code).performClick();
        return login;
    }

    /**
     * Opens the login form, goes to forgot password, types the email and sends it, settling after
     * each click.
     */
    private static Activity requestResetCode(String email) {
        Activity login = openLogin();
        click(login, R.id.TV_forgot_password);
        type(login, R.id.ET_email, email);
        click(login, R.id.BTN_send);
        return login;
    }

    private static void fillRegistration(Activity a, String first, String last, String email,
                                         String password, String repeat) {
        // Only sets the texts. Nothing is clicked or settled.
        type(a, R.id.ET_first_name, first);
        type(a, R.id.ET_last_name, last);
        type(a, R.id.ET_email, email);
        type(a, R.id.ET_password, password);
        type(a, R.id.ET_repeat_password, repeat);
    }

    /**
     * Settles after every click, so by the next line the app has handled the click and any replies
     * to it.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.settle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Gives the text of a text view as a String.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String error(Activity a, int id) {
        // Returns null when the field has no error set, so assertEquals(null, ...) checks that
        // there is no error.
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private static Fragment shown(Activity a) {
        // The activity is cast to FragmentActivity to reach the support fragment manager and the
        // fragment in the container.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void assertStarted(Activity from, Class<?> cls) {
        // Takes the next started intent off the queue. It must exist and target the given class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }
}
