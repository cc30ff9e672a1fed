/*
 * Tests ComUtilities.login over real HTTP against the in-process Backend. Before each test a fresh
 * Backend starts on a free port, and the system property jalvafen.api is set to its base URL;
 * afterwards the property is cleared and the server stopped. Answers arrive through a listener
 * that stores the ServerResponse in got. The assertions read got[0] right after login returns, so
 * they need the listener to have been called by then.
 */
package com.jalvafen.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ComUtilities and HttpTask reach the backend replacement and read its answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComUtilitiesTest {
    private Backend backend;
    /**
     * A one-element final array lets the anonymous listener write its result where the test
     * methods can read it.
     */
    private final ServerResponse[] got = new ServerResponse[1];
    private final ServerResponseListener listener = new ServerResponseListener() {
        @Override
        public void onResponse(ServerResponse sr) {
            got[0] = sr;
        }
    };

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the OS choose any free port, so parallel or repeated runs do not clash;
        // baseUrl reports the port it chose.
        backend = Backend.start(0);
        System.setProperty("jalvafen.api", backend.baseUrl());
    }

    @After
    public void stopBackend() {
        // The property is cleared before the server stops, so it never points at a stopped server.
        System.clearProperty("jalvafen.api");
        backend.stop();
    }

    @Test
    public void aLoginGivesTheTokenOfTheAccount() throws Exception {
        ComUtilities.login("anna@example.com", "secret12", listener);

        assertEquals(200, got[0].getStatusCode());
        JSONObject json = new JSONObject(got[0].getMessage());
        // assertSame checks identity: the returned token must map to the very Account object that
        // holds the email, not just an equal one.
        assertSame(backend.account("anna@example.com"), backend.session(json.getString("token")));
        assertEquals("Anna Berg", json.getJSONObject("consumer").getString("name"));
    }

    @Test
    public void aWrongPasswordGivesTheServersMessage() throws Exception {
        ComUtilities.login("anna@example.com", "wrong", listener);

        assertEquals(401, got[0].getStatusCode());
        assertEquals("The email address or password is not correct.",
                new JSONObject(got[0].getMessage()).getString("message"));
    }
}
