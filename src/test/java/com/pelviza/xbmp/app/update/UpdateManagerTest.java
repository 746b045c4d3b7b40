/*
 * Drives the application update manager against a temporary update site and install folder and
 * checks what it shows through broker events. update points the site property at the folder,
 * configures the running version as 1.0.0 and polls the update service until it has succeeded.
 * answer subscribes a handler that replies to each notification question with the next given
 * action after a short delay.
 */
package com.pelviza.xbmp.app.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.update.AbstractUpdateManager;
import com.pelviza.xbmp.app.TestHost;
import com.pelviza.xbmp.app.models.NotificationData;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The application update as the update manager shows it.
 */
class UpdateManagerTest {

	/**
	 * Kept in a field so tearDown can unsubscribe it; left subscribed, it would answer later
	 * notifications with this test's action indexes.
	 */
	private EventHandler answerer;

	@AfterEach
	void tearDown() throws Exception {
		if (answerer != null)
			TestHost.broker().unsubscribe(answerer);
	}

	@Test
	void withNoNewerVersionTheIndicatorShowsTheCheckAndHides() throws Exception {
		File site = Files.createTempDirectory("site").toFile();
		// The site offers the same version as the configured one, so no update is offered.
		Files.writeString(new File(site, "update.properties").toPath(), "version=1.0.0");
		List<Event> events = TestHost.record("APP_UPDATE_SHOW", "APP_UPDATE_PROGRESS", "APP_UPDATE_HIDE", "SHOW_NOTIFICATION");

		update(site, Files.createTempDirectory("install").toFile());

		// SHOW_NOTIFICATION is recorded as well, so this exact list also shows that no question
		// was asked.
		assertEquals(List.of("APP_UPDATE_SHOW", "APP_UPDATE_PROGRESS", "APP_UPDATE_HIDE"), topics(events));
		assertEquals("Checking for updates...", events.get(1).getProperty("MSG"));
	}

	@Test
	void aNewerVersionIsTakenWhenTheUserSaysYes() throws Exception {
		File site = Files.createTempDirectory("site").toFile();
		// Version 1.1.0 is newer than 1.0.0, so the update is offered and the site's plugin jar is
		// expected in the install folder.
		Files.writeString(new File(site, "update.properties").toPath(), "version=1.1.0");
		new File(site, "plugins").mkdirs();
		Files.writeString(new File(site, "plugins/new.jar").toPath(), "new bundle");
		File install = Files.createTempDirectory("install").toFile();
		List<Event> events = TestHost.record("APP_UPDATE_PROGRESS", "APP_UPDATE_HIDE");
		// Index 0 accepts the install and index 1 declines the restart.
		List<String> questions = answer(0, 1);

		update(site, install);

		assertEquals(List.of("XBMP 1.1.0 is available. Do you want to install it?", "XBMP 1.1.0 was installed. Do you want to restart now?"),
				questions);
		assertEquals("new bundle", Files.readString(new File(install, "plugins/new.jar").toPath()));
		assertTrue(events.stream().anyMatch(e -> "Installing the update... 100%".equals(e.getProperty("MSG"))));
		assertEquals("APP_UPDATE_HIDE", events.get(events.size() - 1).getTopic());
	}

	private static void update(File site, File install) throws Exception {
		TestHost.context();
		System.setProperty(AbstractUpdateManager.SITE_PROPERTY, site.getPath());
		AbstractUpdateManager.configure(null, null, "1.0.0", install);
		UpdateManager manager = new UpdateManager();
		TestHost.onFX(() -> manager.start(true));
		// The service state is read on the FX thread, and a one-element array carries it out of
		// the lambda to the waitFor condition.
		boolean[] done = new boolean[1];
		TestHost.waitFor("the update", 20, () -> {
			TestHost.onFX(() -> done[0] = AbstractUpdateManager.getService().getState() == Worker.State.SUCCEEDED);
			return done[0];
		});
	}

	/**
	 * Answers the notification questions, a while after they show, with the actions of the given
	 * indexes (0 for Yes, 1 for No).
	 */
	private List<String> answer(int... actions) throws Exception {
		// Copy-on-write because the broker handler adds to it while the test thread reads it.
		List<String> questions = new java.util.concurrent.CopyOnWriteArrayList<>();
		answerer = event -> {
			NotificationData data = (NotificationData) event.getProperty("NOTIFICATION_DATA");
			// The size before adding is the index of the current question, so the nth question
			// takes the nth action.
			int action = actions[questions.size()];
			questions.add(data.getText());
			// The answer comes from a new thread after 300 ms and is then handed to the FX thread,
			// so the handler returns without blocking; an interrupt drops the answer.
			new Thread(() -> {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
				Platform.runLater(() -> data.getActions().get(action).handle(new ActionEvent()));
			}).start();
		};
		TestHost.broker().subscribe("SHOW_NOTIFICATION", answerer);
		return questions;
	}

	private static List<String> topics(List<Event> events) {
		return events.stream().map(Event::getTopic).collect(Collectors.toList());
	}
}
