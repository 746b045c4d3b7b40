/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): the dialogs the library asks the
 * application to show.
 */
package com.pelviza.xctung.xbee.listeners;

/**
 * Dialog callbacks.
 */
public interface IDialogListener {

	boolean showQuestion(String title, String message);

	boolean showQuestion(String title, String message, boolean isWarning);

	boolean[] showDontShowAgainQuestion(String title, String message);

	void showInformation(String title, String message);

	void showError(String title, String message);

	int showDialog(String dialogTitle, String dialogHeader, String dialogMessage, int dialogType, String[] options,
			int defaultOption);

	int[] showDialogWithCheckbox(String dialogTitle, String dialogHeader, String dialogMessage, String checkboxText,
			int dialogType, String[] options, int defaultOption);
}
