/*
 * Stand-in for the maker's UI components library (com.pelviza.efx.uicomponents): the feedback dialog, the
 * feedback form page of the given address.
 */
package com.pelviza.efx.uicomponents.dialogs;

/**
 * Shows the feedback form of an application.
 */
public class FeedbackDialog extends WebDialog {

	public FeedbackDialog(String url) {
		super(url, "Provide Feedback"); //$NON-NLS-1$
	}
}
