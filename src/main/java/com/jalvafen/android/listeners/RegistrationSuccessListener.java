/*
 * Receives the credentials after a registration succeeds; LoginActivity uses them to log in.
 */
package com.jalvafen.android.listeners;

public interface RegistrationSuccessListener {
    void onRegistrationSuccess(String email, String password);
}
