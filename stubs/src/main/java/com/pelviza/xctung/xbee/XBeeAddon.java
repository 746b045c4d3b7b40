/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): where the application hands the library
 * its dialog and preference callbacks.
 */
package com.pelviza.xctung.xbee;

import com.pelviza.xctung.xbee.listeners.IDialogListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;

/**
 * Holds the application callbacks of the library.
 */
public class XBeeAddon {

	private static IPreferencesListener preferencesListener;
	private static IDialogListener dialogListener;

	private XBeeAddon() {
	}

	public static void setPreferencesListener(IPreferencesListener listener) {
		preferencesListener = listener;
	}

	public static void setDialogListener(IDialogListener listener) {
		dialogListener = listener;
	}
}
