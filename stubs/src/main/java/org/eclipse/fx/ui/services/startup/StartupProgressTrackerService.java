/*
 * Stand-in for the e(fx)clipse startup tracker service: the states the host reports while it starts
 * the workbench. XBMP's SplashService implements it and is registered as an OSGi service.
 */
package org.eclipse.fx.ui.services.startup;

import org.eclipse.fx.core.app.ApplicationContext;

/**
 * Follows the startup of the application.
 */
public interface StartupProgressTrackerService {

	/**
	 * What the host does after {@link #applicationLaunched(ApplicationContext)}.
	 */
	enum OSGiRV {
		CONTINUE, EXIT
	}

	/**
	 * A state of the startup.
	 */
	interface ProgressState {
	}

	/**
	 * The states the host reports, in this order.
	 */
	enum DefaultProgressState implements ProgressState {
		JAVAFX_INITIALIZED, LOCATION_CHECK_FAILED, DI_SYSTEM_INITIALIZED, WORKBENCH_GUI_SHOWN
	}

	/**
	 * Called first, before JavaFX starts.
	 *
	 * @param context The application context.
	 * @return Whether the host goes on.
	 */
	OSGiRV applicationLaunched(ApplicationContext context);

	/**
	 * Called on the JavaFX thread when a state is reached.
	 *
	 * @param state The state reached.
	 */
	void stateReached(ProgressState state);
}
