package com.pelviza.xbmp.app;

import com.pelviza.xbmp.app.addon.XBMPAddon;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Defers the startup steps until the workbench posts its startup-complete event, then stops
 * listening.
 */
public class AppLifeCycle implements EventHandler {

	private IApplicationContext context;
	private IEventBroker eventBroker;

	@PostContextCreate
	void postContextCreate(IEventBroker eventBroker, IApplicationContext context) {

		this.context = context;
		this.eventBroker = eventBroker;
		eventBroker.subscribe("org/eclipse/e4/ui/LifeCycle/appStartupComplete", this);
	}

	/**
	 * The context variables are configured before the running signal, and the change log opens
	 * only after it.
	 */
	private void startupComplete() {

        // Configure context variables.
        configureContextVariables();

        // Signal the application as running.
        context.applicationRunning();

        // Open the change log.
    	XBMPAddon.openChangeLog();
	}

	/**
	 * Configures the Eclipse context variables required for the application
	 * execution.
	 */
	private void configureContextVariables() {
	}

	@Override
	public void handleEvent(Event event) {
		// Startup is complete; run once and stop listening.
		startupComplete();
		eventBroker.unsubscribe(this);
	}
}
