/*
 * Receives the ServerResponse that HttpTask produces once its attempts finish.
 */
package com.jalvafen.android.listeners;

import com.jalvafen.android.data.ServerResponse;

public interface ServerResponseListener {
    void onResponse(ServerResponse sr);
}
