/*
 * Stand-in for the maker's UI components library (com.pelviza.efx.uicomponents): the change log dialog.
 */
package com.pelviza.efx.uicomponents.dialogs;

/**
 * Shows the change log page of an application.
 */
public class ChangeLogDialog extends WebDialog {

	public ChangeLogDialog(String url) {
		super(url, "Change Log"); //$NON-NLS-1$
	}
}
