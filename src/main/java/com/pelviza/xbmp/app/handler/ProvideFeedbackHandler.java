/*
 * Opens the feedback dialog for the fixed feedback form address, with the application window's
 * JavaFX stage as its owner.
 */
package com.pelviza.xbmp.app.handler;

import com.pelviza.efx.uicomponents.dialogs.FeedbackDialog;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public class ProvideFeedbackHandler {

	/**
	 * Application feedback URL.
	 */
	private static final String FEEDBACK_URL = "https://feedback.example/forms/application-feedback/def/field23=XBMP";

	@Execute
	public void execute(MWindow mWindow) {

		WWindow wApplicationWindow = (WWindow)mWindow.getWidget();
		// If the window has no widget or stage yet, there is no owner for the dialog, so the
		// command does nothing.
		if (wApplicationWindow == null)
			return;

		Stage applicationStage = (Stage)wApplicationWindow.getWidget();
		if (applicationStage == null)
			return;

		FeedbackDialog feedbackDialog = new FeedbackDialog(FEEDBACK_URL);
		feedbackDialog.show(applicationStage);
	}
}
