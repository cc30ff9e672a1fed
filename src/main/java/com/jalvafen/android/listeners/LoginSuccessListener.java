/*
 * Callback invoked once a login has succeeded; LoginActivity implements it.
 */
package com.jalvafen.android.listeners;

public interface LoginSuccessListener {
    void onLoginSuccess();
}
