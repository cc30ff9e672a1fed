/*
 * Checks that a GET to a local port with nothing listening reports status -1, status message
 * "Network error." and an empty body to its listener.
 */
package com.jalvafen.android.httprequests;

import static org.junit.Assert.assertEquals;

import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;

import org.junit.Test;

import java.net.ServerSocket;

public class HttpTaskTest {

    @Test
    public void anUnreachableServerGivesStatusMinusOneNetworkErrorAndAnEmptyBody() throws Exception {
        int port;
        // Binding to port 0 picks a free port. try-with-resources closes the socket again, so
        // nothing listens there when the request is made.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A one-element array lets the anonymous listener store the response from inside a local
        // scope.
        final ServerResponse[] got = new ServerResponse[1];

        new HttpGetTask("http://127.0.0.1:" + port + "/consumer/cards/list", new ServerResponseListener() {
            @Override
            public void onResponse(ServerResponse sr) {
                got[0] = sr;
            }
        }).execute();

        // got[0] is read right after execute(), so the listener must have been called by then.
        assertEquals(-1, got[0].getStatusCode());
        assertEquals("Network error.", got[0].getStatusMessage());
        assertEquals("", got[0].getMessage());
    }
}
