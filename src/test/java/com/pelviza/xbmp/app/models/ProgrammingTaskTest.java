/*
 * Runs programming tasks against slot property files in a temporary board folder and checks the
 * result in the rewritten files, in the task, in its registry and in the broker events. Each test
 * calls setUp with a profile name and one properties text per slot, then run, which starts a task,
 * waits until it is no longer active and returns it. The tests write fields such as firmware,
 * hardware and fail before a run and read back firmware, settings, modem and shutdown after it.
 * The session and the clean-shutdown switch are static addon state, which tearDown resets after
 * each test.
 */
package com.pelviza.xbmp.app.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbmp.app.TestHost;
import com.pelviza.xbmp.app.XBeeSlotsManager;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

/**
 * The programming of a module by a task, on the simulated Multi Programmer.
 */
class ProgrammingTaskTest {

	private File board;
	private XBeeSlotsManager manager;
	private ProgrammingSession session;

	/**
	 * Slot numbers start at 1 while the module texts start at index 0, so the first text goes to
	 * slot1.properties and the second to slot2.properties. The parsed profile becomes both the
	 * started session and the addon's current session.
	 */
	private void setUp(String profile, String... modules) throws Exception {
		File device = TestHost.newDevice();
		board = new File(device, "FTPT01");
		board.mkdirs();
		for (int slot = 1; slot <= modules.length; slot++)
			write(slot, modules[slot - 1]);
		manager = new XBeeSlotsManager(TestHost.broker());
		session = new ProgrammingSession(ZIPProfileParser.parseProfile(TestHost.profile(profile).getPath(), XBMPAddon.PROFILE_TEMP_DIR));
		session.startSession();
		XBMPAddon.setSession(session);
	}

	/**
	 * Both values are static, and the cellular test turns clean shutdown off, so they are reset
	 * here for the next test.
	 */
	@AfterEach
	void tearDown() throws Exception {
		XBMPAddon.enableCleanShutdown(true);
		TestHost.context();
		XBMPAddon.setSession(null);
	}

	@Test
	void programsTheModuleWithTheProfileAndRecordsTheResult() throws Exception {
		// The module starts at firmware 1000 with an SC setting; the assertions expect firmware
		// 1009, SC gone after the settings reset, and the profile's settings and file list
		// written.
		setUp("zigbee", "address=0013A20040000001\nfirmware=1000\nsetting.SC=1");
		// Recording starts before the run so the task's update events are captured from the first
		// one on.
		List<Event> events = TestHost.record("UPDATE_STARTED", "UPDATE_PROGRESS", "UPDATE_SUCCESS", "UPDATE_ERROR",
				"PROGRAMMING_TASK_FINISHED");

		ProgrammingTask task = run(1);

		assertEquals(ProgrammingStatus.SUCCESS, task.getStatus());
		Properties module = module(1);
		assertEquals("1009", module.getProperty("firmware"));
		assertNull(module.getProperty("setting.SC"), "the settings were reset");
		assertEquals("1234", module.getProperty("setting.ID"));
		assertEquals("COORDINATOR", module.getProperty("setting.NI"));
		assertEquals("1F2E3D4C", module.getProperty("setting.$S"));
		assertEquals("main.py,lib/config.txt", module.getProperty("filesystem"));
		assertNull(module.getProperty("shutdown"));

		List<String> topics = events.stream().map(Event::getTopic).collect(Collectors.toList());
		assertEquals("UPDATE_STARTED", topics.get(0));
		assertEquals(List.of("UPDATE_SUCCESS", "PROGRAMMING_TASK_FINISHED"), topics.subList(topics.size() - 2, topics.size()));
		// Progress values are Integer properties; the run ends with 100 followed by -2.
		List<Integer> progress = events.stream().filter(e -> e.getTopic().equals("UPDATE_PROGRESS"))
				.map(e -> (Integer) e.getProperty("PERCENTAGE")).collect(Collectors.toList());
		assertEquals(-1, progress.get(0), "undefined progress while the pre-script runs");
		assertEquals(List.of(100, -2), progress.subList(progress.size() - 2, progress.size()));
		// The finished event carries the same registry object the session stored first.
		ProgrammingRegistry registry = (ProgrammingRegistry) events.get(events.size() - 1).getProperty("REGISTRY");
		assertSame(registry, session.getRegistry().get(0));
		assertEquals("0013A20040000001", registry.getUniqueAddress());
		assertEquals("Board 1 - Slot 1", registry.getSocket());
		assertEquals(ProgrammingStatus.SUCCESS, registry.getStatus());
		assertTrue(registry.getDetails().startsWith("Programmed successfully###"));
		assertTrue(registry.getDetails().contains("Label printed"), "the post-script ran");
		// The progress text joins a fraction and the status with '#', so a finished task reads
		// 1.0#SUCCESS.
		assertEquals("1.0#SUCCESS", task.progressBarProperty().get());
		assertFalse(manager.getXBeeSlots().get(0).isBeingProgrammed());
	}

	@Test
	void flashesOnlyAFirmwareOfAnotherVersionAndRefusesAnotherHardware() throws Exception {
		// Slot 1 already has firmware 1009, so no flash is expected; slot 2 reports hardware 0x54,
		// which the zigbee profile refuses.
		setUp("zigbee", "firmware=1009", "hardware=0x54\nfail=1");

		ProgrammingTask sameVersion = run(1);
		ProgrammingTask otherHardware = run(2);

		assertEquals(ProgrammingStatus.SUCCESS, sameVersion.getStatus());
		assertFalse(session.getRegistry().get(0).getDetails().contains("flashed"));
		assertEquals(ProgrammingStatus.ERROR, otherHardware.getStatus());
		assertTrue(otherHardware.detailsProperty().get().startsWith("The module hardware 0x54 does not match"));
		// The fail counter ends at 0 and no ID setting is written, so the mismatch ends the task
		// without a further attempt.
		assertEquals("0", module(2).getProperty("fail"), "the mismatch is not retried");
		assertNull(module(2).getProperty("setting.ID"));
	}

	@Test
	void retriesUpToTheAttemptsOfThePreferences() throws Exception {
		// With three attempts allowed, fail=2 succeeds on the third try and fail=3 uses up all
		// three, leaving the counter at 0.
		setUp("zigbee", "fail=2", "fail=3");

		ProgrammingTask retried = run(1);
		ProgrammingTask failed = run(2);

		assertEquals(ProgrammingStatus.SUCCESS, retried.getStatus());
		assertTrue(manager.getXBeeSlots().get(0).retriesNeeded());
		assertEquals(ProgrammingStatus.ERROR, failed.getStatus());
		assertTrue(failed.detailsProperty().get().startsWith("The module in FTPT010B did not answer."));
		assertEquals("0", module(2).getProperty("fail"));
	}

	@Test
	void endsInErrorWhenStoppedOrWhenTheModuleIsRemoved() throws Exception {
		setUp("zigbee", "", "");
		// The tasks are built and started here instead of through run, so the test can act on them
		// while they run.
		ProgrammingTask stopped = new ProgrammingTask(1, manager.getXBeeSlots().get(0), TestHost.context());
		ProgrammingTask removed = new ProgrammingTask(2, manager.getXBeeSlots().get(1), TestHost.context());
		stopped.startProgramming();
		removed.startProgramming();
		// Waiting for a progress text that starts with 0.1 makes the stop land during the flash
		// rather than before it.
		TestHost.waitFor("the flash", 20, () -> stopped.progressBarProperty().get().startsWith("0.1"));

		stopped.stopProgramming();
		// Deleting the slot 2 file takes its module away while its task runs.
		new File(board, "slot2.properties").delete();
		TestHost.waitFor("the tasks", 20, () -> !stopped.isProgrammingProcessActive() && !removed.isProgrammingProcessActive());

		// Details hold the message before a ### separator, followed by further text.
		assertEquals("Stopped by the user", stopped.detailsProperty().get().split("###")[0]);
		assertEquals("The module was removed", removed.detailsProperty().get().split("###")[0]);
		// Both tasks end in error, so the second registry is an error whichever task finished
		// last.
		assertEquals(ProgrammingStatus.ERROR, session.getRegistry().get(1).getStatus());
	}

	@Test
	void updatesTheModemAndShutsCellularModulesDownUnlessDisabled() throws Exception {
		setUp("cellular", "hardware=0x54", "hardware=0x54");

		run(1);
		// Clean shutdown is switched off between the runs, so only the first module is expected to
		// get the shutdown field.
		XBMPAddon.enableCleanShutdown(false);
		run(2);

		assertEquals("20.00.522", module(1).getProperty("modem"));
		assertEquals("m2m.example", module(1).getProperty("setting.AN"));
		assertEquals("clean", module(1).getProperty("shutdown"));
		assertNull(module(2).getProperty("shutdown"));
	}

	/**
	 * The manager's slot list is zero-based, hence slot - 1. The task must stop being active
	 * within the limit given to waitFor; an empty action then goes through onFX before the task is
	 * returned.
	 */
	private ProgrammingTask run(int slot) throws Exception {
		ProgrammingTask task = new ProgrammingTask(slot, manager.getXBeeSlots().get(slot - 1), TestHost.context());
		task.startProgramming();
		TestHost.waitFor("the task", 30, () -> !task.isProgrammingProcessActive());
		TestHost.onFX(() -> { });
		return task;
	}

	/**
	 * The text replaces any earlier contents of the slot file; an empty text gives a module with
	 * no fields.
	 */
	private void write(int slot, String module) throws Exception {
		try (Writer writer = new FileWriter(new File(board, "slot" + slot + ".properties"))) {
			writer.write(module);
		}
	}

	/**
	 * Reads the slot file back as properties; a deleted file makes the FileReader throw.
	 */
	private Properties module(int slot) throws Exception {
		Properties module = new Properties();
		try (Reader reader = new FileReader(new File(board, "slot" + slot + ".properties"))) {
			module.load(reader);
		}
		return module;
	}
}
