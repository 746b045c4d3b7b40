/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): the preferences the library reads from
 * the application. Timeouts are in milliseconds.
 */
package com.pelviza.xctung.xbee.listeners;

/**
 * Preference callbacks.
 */
public interface IPreferencesListener {

	boolean getXBeeAutoResetPreference();

	boolean getShowWarningModemFWUpdatePreference();

	int getRemoteFWUpdateTimeoutPreference();

	int getModemInitTimePreference();

	int getModemFWUpdateTimeoutPreference();

	boolean getDefaultShowWarningModemFWUpdatePreference();

	int getDefaultRemoteFWUpdateTimeoutPreference();

	int getDefaultModemInitPreference();

	int getDefaultModemFWUpdateTimeoutPreference();

	void setShowWarningModemFWUpdatePreference(boolean snoozeWarning);

	void setRemoteFWUpdateTimeoutPreference(int timeout);

	void setModemInitTimePreference(int timeout);

	void setModemFWUpdateTimeoutPreference(int timeout);
}
