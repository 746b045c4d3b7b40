/*
 * Stand-in for the e(fx)clipse type of the same name: the application context the host hands to the
 * startup tracker. Only what XBMP calls.
 */
package org.eclipse.fx.core.app;

/**
 * The context of the running application.
 */
public interface ApplicationContext {

	/**
	 * Signals that the application is running, which takes down any launcher splash.
	 */
	void applicationRunning();
}
