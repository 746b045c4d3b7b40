/*
 * Exercises three menu handlers against the shared test host. The open recent test registers the
 * open profile command and its handler in the host's command service. It then drives canExecute
 * and execute with a menu item whose label is the profile path, and checks the PROFILE_SELECTED
 * event and the recent profiles preference. The about and feedback tests run their handlers on the
 * JavaFX thread and then find the window each one opened by its title.
 */
package com.pelviza.xbmp.app.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbmp.app.TestHost;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.GeneralPreferencesManager;

import java.io.File;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

/**
 * The menu commands: open recent, about and feedback.
 */
class HandlersTest {

	@Test
	void openRecentLoadsTheProfileWhileNoSessionRunsAndTheFileExists() throws Exception {
		IEclipseContext context = TestHost.commands();
		// Puts a window into the shared context before the handler runs.
		context.set(MWindow.class, MBasicFactory.INSTANCE.createTrimmedWindow());
		// Defines the openProfile command with its profilePath parameter, so the handler can
		// execute it through the command and handler services passed to execute below.
		TestHost.command("com.pelviza.xbmp.app.commands.openProfile", new OpenProfileHandler(),
				"com.pelviza.xbmp.app.commandParameters.profilePath");
		File profile = TestHost.profile("zigbee");
		LoadRecentProfileHandler handler = new LoadRecentProfileHandler();
		MDirectMenuItem item = MMenuFactory.INSTANCE.createDirectMenuItem();
		List<Event> selected = TestHost.record("PROFILE_SELECTED");

		item.setLabel(profile.getPath() + ".gone");
		// A label naming a file that does not exist is refused even when no process runs.
		assertFalse(handler.canExecute(item));
		item.setLabel(profile.getPath());
		// While a process runs, even an existing file is refused; the flag is set back to false so
		// that canExecute passes and execute can run.
		XBMPAddon.setProcessRunning(true);
		assertFalse(handler.canExecute(item));
		XBMPAddon.setProcessRunning(false);
		assertTrue(handler.canExecute(item));
		handler.execute(item, context.get(ECommandService.class), context.get(EHandlerService.class));

		assertEquals(profile, selected.get(0).getProperty("FILE"));
		assertEquals(profile.getPath(), GeneralPreferencesManager.getLastProfilesPaths().get(0));
	}

	@Test
	void aboutShowsTheVersionAndTheBuild() throws Exception {
		TestHost.context();
		TestHost.onFX(() -> new AboutHandler().execute());

		Stage about = window("About XBee Multi Programmer");
		String text = ((Label) about.getScene().lookup(".label")).getText();
		// The window is closed before the assertion, so a failing assertion does not leave it
		// open.
		TestHost.onFX(about::close);
		assertTrue(text.contains("Version: 1.0.0\nBuild ID: 20261217"), text);
	}

	@Test
	void feedbackShowsTheFeedbackForm() throws Exception {
		TestHost.context();
		MWindow window = MBasicFactory.INSTANCE.createTrimmedWindow();
		TestHost.onFX(() -> {
			// The Stage is built inside onFX because JavaFX creates stages only on its application
			// thread, and the window's widget hands it to the handler.
			Stage stage = new Stage();
			window.setWidget((WWindow<Stage>) () -> stage);
			new ProvideFeedbackHandler().execute(window);
		});

		Stage feedback = window("Provide Feedback");
		String page = ((WebView) feedback.getScene().lookup(".web-view")).getEngine().getLocation();
		TestHost.onFX(feedback::close);
		assertTrue(page.startsWith("https://feedback.example/forms/application-feedback"), page);
	}

	/**
	 * Looks up, on the JavaFX thread, the first open Stage with exactly this title. The
	 * one-element array carries the result out of the lambda, and null is returned when no stage
	 * matches.
	 */
	private static Stage window(String title) {
		Stage[] found = new Stage[1];
		TestHost.onFX(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
				.findFirst().ifPresent(w -> found[0] = (Stage) w));
		return found[0];
	}
}
