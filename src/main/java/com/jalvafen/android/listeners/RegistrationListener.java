/*
 * Callback pair reporting registration completion or failure, each with a message.
 */
package com.jalvafen.android.listeners;

public interface RegistrationListener {
	void registrationComplete(String message);

	void registrationFailed(String message);
}
