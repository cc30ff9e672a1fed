/*
 * Starting the app with no logged-in user must show LoginActivity, with the login, register and
 * Facebook buttons all visible.
 */
package com.jalvafen.android.main;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvafen.android.R;
import com.jalvafen.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void logged_out_start_shows_the_login_choice() {
        Activity shown = StartApp.start();

        assertTrue(shown instanceof LoginActivity);
        for (int id : new int[] {R.id.BTN_login, R.id.BTN_register, R.id.BTN_facebook}) {
            assertTrue(shown.findViewById(id).isShown());
        }
    }
}
