/*
 * Callback for reacting to a logout, with no arguments.
 */
package com.jalvafen.android.listeners;

public interface LogoutListener {
    void onLogout();
}
