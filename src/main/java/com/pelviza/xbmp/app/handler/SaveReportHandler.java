/*
 * Exports the current programming session as a report through SessionExporter, with the
 * application stage as owner, and enables the command only when a session exists, is finished and
 * no process is running.
 */
package com.pelviza.xbmp.app.handler;

import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.ProgrammingSession;
import com.pelviza.xbmp.app.utils.SessionExporter;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public class SaveReportHandler {

	@Execute
	public void execute(IEventBroker eventBroker, MWindow mWindow) {

		WWindow wApplicationWindow = (WWindow)mWindow.getWidget();
		if (wApplicationWindow == null)
			return;

		Stage applicationStage = (Stage)wApplicationWindow.getWidget();
		if (applicationStage == null)
			return;

		ProgrammingSession session = XBMPAddon.getSession();
		if (session == null)
			return;

		SessionExporter.exportSession(session, applicationStage, true, false);
	}

	@CanExecute
	public boolean canExecute() {

		ProgrammingSession session = XBMPAddon.getSession();
		// The null check must come first, because it guards isFinished; a missing session disables
		// the command instead of throwing.
		return session != null && session.isFinished() && !XBMPAddon.isProcessRunning();
	}
}
