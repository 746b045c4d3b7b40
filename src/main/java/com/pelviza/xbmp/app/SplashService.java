package com.pelviza.xbmp.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.listeners.IHardwareRefreshListener;
import com.pelviza.xbmp.app.view.SplashController;

import java.io.IOException;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.internal.events.EventBroker;
import org.eclipse.fx.core.app.ApplicationContext;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService;

/**
 * Drives the splash from startup progress states. It also creates the slots manager, passing
 * itself as that manager's hardware refresh listener.
 */
public class SplashService implements StartupProgressTrackerService, IHardwareRefreshListener {

	@Inject
	private IEclipseContext eclipseContext;

	@Inject
	private EventBroker eventBroker;

	private static final String FXML_SPLASH = "/com/pelviza/xbmp/app/view/Splash.fxml"; //$NON-NLS-1$
	private static final int SPLASH_WIDTH = 450;
	private static final int SPLASH_HEIGHT = 300;

	private static SplashController splashController;

	private Stage splashStage;
	private Stage dummyStage;

	private XBeeSlotsManager slotsManager;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.fx.ui.services.startup.StartupProgressTrackerService#
	 * applicationLaunched(org.eclipse.fx.core.app.ApplicationContext)
	 */
	@Override
	public OSGiRV applicationLaunched(ApplicationContext context) {
		// Signal that the splash can show.
		context.applicationRunning();

		return OSGiRV.CONTINUE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.fx.ui.services.startup.StartupProgressTrackerService#stateReached
	 * (org.eclipse.fx.ui.services.startup.StartupProgressTrackerService.
	 * ProgressState)
	 */
	@Override
	public void stateReached(ProgressState state) {
		// Create the splash windows after initializing JavaFX.
		if (state == DefaultProgressState.JAVAFX_INITIALIZED) {
			// A Stage can only be built once JavaFX is initialized. If the FXML fails to load,
			// this becomes null.
			splashStage = createSplashStage();
			AppLogger.logDebug("Splash stage created.", getClass());
		} else if (state == DefaultProgressState.DI_SYSTEM_INITIALIZED) {
			// Configure context.
			configureContextVariables();
			AppLogger.logDebug("Context variables configured.", getClass());

			// Initialize slots after creating the splash view.
			Thread t = new Thread() {

				@Override
				public void run() {
					// This is built off the startup thread, because showSplash below blocks that
					// thread until this runnable closes the dummy stage. It is published in the
					// context where HardwareRefreshTask looks it up.
					slotsManager = new XBeeSlotsManager(eventBroker, SplashService.this);
					eclipseContext.set(XBeeSlotsManager.class, slotsManager);

					// We delay the closing of the splash stage and the opening
					// of the main window to avoid opening/closing due showing
					// windows too fast if slots initialization was faster than
					// splash window creation/show.
					try {
						Thread.sleep(500);
					} catch (InterruptedException ignore) {
						// Do nothing.
					}
					// Stage calls must run on the JavaFX application thread. Closing the dummy
					// stage ends showAndWait in showSplash, which lets startup continue past this
					// state.
					Platform.runLater(new Runnable() {

						@Override
						public void run() {
							dummyStage.close();
							AppLogger.logDebug("Dummy stage closed.", getClass());
						}
					});

					AppLogger.logInfo("Slots and slots manager initialized.", getClass());
				}
			};
			// The thread must start before showSplash, because nothing else closes the dummy stage
			// and showSplash would otherwise block indefinitely.
			t.start();

			showSplash();
		} else if (state == DefaultProgressState.WORKBENCH_GUI_SHOWN) {
			// The splash stays up until the workbench window is visible, so there is no gap with
			// no window on screen.
			splashStage.close();
			AppLogger.logInfo("Initial configuration done. Splash stage closed.", getClass());
		} else if (state == DefaultProgressState.LOCATION_CHECK_FAILED) {
			splashStage.close();
			AppLogger.logError("Could not lock the workspace. Splash stage closed.", getClass());
			XBMPAddon.openError(
					XBMPAddon.getBundle().getString("error.app_already_running_title"),
					MessageFormat.format(XBMPAddon.getBundle().getString("error.app_already_running_description"),
							XBMPAddon.getBundle().getString("general.app_name")));
		}
	}

	public void showSplash() {
		// Show the splash.
		splashStage.show();

		// Create a dummy stage in order to avoid opening/closing the splash if
		// the slots initialization process was faster than splash window
		// creation/show.
		dummyStage = new Stage(StageStyle.TRANSPARENT);
		// The zero size with a transparent style gives showAndWait a window to block on without
		// anything visible appearing.
		dummyStage.setWidth(0);
		dummyStage.setHeight(0);
		AppLogger.logDebug("Dummy splash stage shown.", getClass());
		dummyStage.showAndWait();
	}

	/**
	 * Creates the initial application splash view.
	 * 
	 * @return The splash stage.
	 */
	private Stage createSplashStage() {

		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_SPLASH));
		AnchorPane rootElement;
		try {
			rootElement = loader.load();

			splashController = loader.getController();

		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			return null;
		}

		Stage splashStage = new Stage(StageStyle.UNDECORATED); // do not show
																// decorations
		splashStage.initModality(Modality.APPLICATION_MODAL); // block events to
															// other windows
		splashStage.setAlwaysOnTop(true); // ensure to be on top of all other
											// windows by default
		splashStage.setScene(new Scene(rootElement, SPLASH_WIDTH, SPLASH_HEIGHT));

		return splashStage;
	}

	/**
	 * Configures the Eclipse context variables required for the application
	 * execution.
	 */
	private void configureContextVariables() {
		// Each value is set first and then declared modifiable, so that modify() calls on these
		// names from child contexts update the value held here.
		eclipseContext.set(XBMPAddon.PROPERTY_SESSION, null);
		eclipseContext.set(XBMPAddon.PROPERTY_IS_RUNNING, Boolean.valueOf(false));
		eclipseContext.set(XBMPAddon.PROPERTY_MODULES_PROGRAMMED, Integer.valueOf(0));
		eclipseContext.set(XBMPAddon.PROPERTY_TEST_MODE, Boolean.valueOf(false));
		eclipseContext.set(XBMPAddon.PROPERTY_TEST_LOOPS, Integer.valueOf(-1));

		// We define the same variables as modifiable so that we can set their
		// values.
		eclipseContext.declareModifiable(XBMPAddon.PROPERTY_SESSION);
		eclipseContext.declareModifiable(XBMPAddon.PROPERTY_IS_RUNNING);
		eclipseContext.declareModifiable(XBMPAddon.PROPERTY_MODULES_PROGRAMMED);
		eclipseContext.declareModifiable(XBMPAddon.PROPERTY_TEST_MODE);
		eclipseContext.declareModifiable(XBMPAddon.PROPERTY_TEST_LOOPS);
	}

	@Override
	public void processStarted() {

	}

	@Override
	public void updateProgress(int percentage) {
		splashController.setProgress(percentage);
	}

	@Override
	public void taskStarted(String task) {
		splashController.setStatusText(task);
	}

	@Override
	public void processFinished() {
		// Show the "done" status text in the splash.
		splashController.setStatusText(XBMPAddon.getBundle().getString("general.done"));
	}

	@Override
	public void showError(String message) {
	}

}
