/*
 * The start: the app as its host would start it, under Robolectric. It runs the backend
 * replacement on 127.0.0.1, creates App and the launcher MainActivity, follows the activity the
 * app hands over to, prints the texts on the shown screen and writes target/start.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.jalvafen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Starts the app and follows it to the screen it shows. */
    public static Activity start() {
        Host.startBackend();
        Activity shown = Host.launch(MainActivity.class, null);
        Activity next;
        while ((next = Host.followStartedActivity()) != null) {
            shown = next;
        }
        return shown;
    }

    /**
     * Starts the app and logs in through its screens as a user would; the intro that follows the
     * first login is left with Back. Answers MainActivity on Home.
     */
    public static MainActivity startLoggedIn(String email, String password) {
        return logIn(start(), email, password);
    }

    /** Logs in from the shown login choice, as startLoggedIn does. */
    public static MainActivity logIn(Activity login, String email, String password) {
        login.findViewById(R.id.BTN_login).performClick();
        Host.settle();
        ((EditText) login.findViewById(R.id.ET_email)).setText(email);
        ((EditText) login.findViewById(R.id.ET_password)).setText(password);
        login.findViewById(R.id.BTN_login).performClick();
        Host.settle();
        MainActivity main = (MainActivity) Host.followStartedActivity();
        Activity intro = Host.followStartedActivity();
        if (intro != null) {
            intro.onBackPressed();
            Host.settle();
        }
        return main;
    }

    /** Opens a drawer item as a user's tap on its row does. */
    public static void openDrawerItem(MainActivity main, NavigationItems item) {
        tapDrawerItem(main, item);
        Host.settle();
    }

    /** Taps a drawer item's row; nothing the opened screen asks for is answered yet. */
    public static void tapDrawerItem(MainActivity main, NavigationItems item) {
        ListView items = (ListView) main.findViewById(R.id.navigation_drawer);
        int position = item.getVisibleOrdinal();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the Home carousel page with the given title; nothing the opened screen asks for is answered yet. */
    public static void tapCarouselPage(MainActivity main, String title) {
        ViewPager carousel = (ViewPager) main.findViewById(R.id.VP_carousel);
        for (int i = 0; i < carousel.getAdapter().getCount(); i++) {
            carousel.setCurrentItem(i, false);
            Host.settle();
            for (int c = 0; c < carousel.getChildCount(); c++) {
                View page = carousel.getChildAt(c);
                if (title.equals(((TextView) page.findViewById(R.id.TV_carousel_title)).getText().toString())) {
                    page.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no carousel page " + title);
    }

    @Test
    public void start_app() throws Exception {
        Activity shown = start();
        System.out.println("Shown: " + shown.getClass().getSimpleName());
        for (String text : Host.shownTexts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Host.screenshot(shown, "target/start.png");
        System.out.println("Screenshot: target/start.png");
    }
}
