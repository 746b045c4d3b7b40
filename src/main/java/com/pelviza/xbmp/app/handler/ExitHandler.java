package com.pelviza.xbmp.app.handler;

import com.pelviza.xbmp.app.EventConstants;
import com.pelviza.xbmp.app.addon.XBMPAddon;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class ExitHandler {
	/**
	 * send is synchronous, so STOP_SERVICES subscribers finish before the workbench closes.
	 * Nothing happens if canCloseApplication refuses.
	 */
	@Execute
	public void execute (IEventBroker eventBroker, EModelService modelService, MApplication application, IWorkbench workbench) {
		// Check if the application can be closed.
		if (XBMPAddon.canCloseApplication()) {
			// Un-subscribe listeners and stop services.
			eventBroker.send(EventConstants.TOPIC_STOP_SERVICES, null);
			// Close the workbench.
			workbench.close();
		}
	}
}
