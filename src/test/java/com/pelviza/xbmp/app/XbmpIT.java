/*
 * Runs the built product through the launcher script as separate processes, with user.home, the
 * device folder and java.io.tmpdir placed in a fresh temporary folder by start. The tests then
 * poll the merged output log, the device's leds and slot files, the version file and the session's
 * CSV recording until the expected text appears or the wait times out. Every started process goes
 * into processes, and tearDown ends each one with its descendants after each test.
 */
package com.pelviza.xbmp.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * XBMP started as its users start it: the built product through the launcher, on the simulated boards.
 */
class XbmpIT {

	/**
	 * Relative paths resolve from the working directory of the test run, so the product is
	 * expected under target/xbmp there.
	 */
	private static final File PRODUCT = new File("target/xbmp");
	/**
	 * The tests write this file before starting and check afterwards whether startup rewrote it.
	 */
	private static final File VERSION = new File(PRODUCT, "version.txt");
	private final List<Process> processes = new ArrayList<>();
	private File folder;

	@AfterEach
	void tearDown() {
		for (Process process : processes) {
			// Destroying the launcher process does not end the processes it started, so its
			// descendants are destroyed first, while they can still be found through it.
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
		}
	}

	@Test
	void startsWithTheBoardsOfTheDeviceFolderAndRefusesASecondInstance() throws Exception {
		folder = Files.createTempDirectory("xbmp-it").toFile();
		File board = new File(folder, "device/FTIT01");
		board.mkdirs();
		// A version older than the product's is expected to make startup rewrite the file as
		// 1.0.0, as the third assertion checks.
		Files.writeString(VERSION.toPath(), "0.9.0");

		File log = start("first");
		TestHost.waitFor("the main window", 90, () -> read(log).contains("Initial configuration done."));

		assertEquals("00111111", read(new File(board, "leds0")).trim(), "the six slots of the board are idle");
		assertEquals("00111111", read(new File(board, "leds1")).trim());
		assertEquals("1.0.0", read(VERSION), "the change log opened for the newer version");
		// The second instance gets the same folder as user.home and so meets the workspace the
		// first one holds. It is expected to stay alive showing its error and never to finish its
		// initial configuration.
		File second = start("second");
		TestHost.waitFor("the second instance", 60, () -> read(second).contains("Could not lock the workspace."));
		assertTrue(processes.get(1).isAlive(), "the second instance shows its error");
		assertFalse(read(second).contains("Initial configuration done."));
	}

	@Test
	void programsTheModulesOfTheProfileArgumentInTestMode() throws Exception {
		folder = Files.createTempDirectory("xbmp-it").toFile();
		File board = new File(folder, "device/FTIT02");
		board.mkdirs();
		Files.writeString(new File(board, "slot1.properties").toPath(), "hardware=0x54\nfirmware=11400\n");
		Files.writeString(VERSION.toPath(), "1.0.0");
		// A modification time of 0 marks the file, so the later check can tell that startup did
		// not rewrite it.
		VERSION.setLastModified(0);

		File log = start("session", "-profile=" + new File(PRODUCT, "samples/cellular.xpro").getAbsolutePath(), "-testMode=2",
				"-skipDriversCheck", "-disableCleanShutdown");
		TestHost.waitFor("the main window", 90, () -> read(log).contains("Initial configuration done."));
		// This board is attached only after the main window is up, to check that a board attached
		// at run time is logged.
		new File(folder, "device/FTIT03").mkdirs();
		File recording = new File(folder, "tmp/xbmp/csv_session.csv");
		// split yields three parts when the phrase occurs twice and text follows the last
		// occurrence, because trailing empty strings are dropped.
		TestHost.waitFor("two programmed modules", 120, () -> read(recording).split("Programmed successfully").length == 3);

		assertEquals(0, VERSION.lastModified(), "no change log for the same version");
		Properties module = new Properties();
		try (Reader reader = new FileReader(new File(board, "slot1.properties"))) {
			module.load(reader);
		}
		assertEquals("11415", module.getProperty("firmware"));
		assertEquals("m2m.example", module.getProperty("setting.AN"));
		assertEquals("20.00.522", module.getProperty("modem"));
		assertNull(module.getProperty("shutdown"), "-disableCleanShutdown");
		assertTrue(read(log).contains("Board with prefix ID 'FTIT03' attached to PC."));
	}

	@Test
	void refusesACellularProfileWithModemFirmwareBelowFirmware1009() throws Exception {
		folder = Files.createTempDirectory("xbmp-it").toFile();
		new File(folder, "device").mkdirs();

		File log = start("old", "-profile=" + new File(PRODUCT, "samples/cellular-old.xpro").getAbsolutePath());

		TestHost.waitFor("the profile check", 90,
				() -> read(log).contains("Cellular profiles with modem firmware need the firmware 1009 or later; this profile has 1008."));
	}

	/**
	 * Starts the launcher with the given arguments and merges standard error into a log named
	 * after name in folder. The tmp folder is created first because java.io.tmpdir points at it.
	 */
	private File start(String name, String... arguments) throws Exception {
		File log = new File(folder, name + ".log");
		new File(folder, "tmp").mkdirs();
		List<String> command = new ArrayList<>(List.of("../stubs/xbmp"));
		command.addAll(List.of(arguments));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
		builder.environment().put("XBMP_PRODUCT", PRODUCT.getAbsolutePath());
		builder.environment().put("XBMP_JAVA_OPTS", String.format("-Duser.home=%s -Dxbmp.device.dir=%s -Djava.io.tmpdir=%s",
				folder, new File(folder, "device"), new File(folder, "tmp")));
		processes.add(builder.start());
		return log;
	}

	/**
	 * Returns an empty string for a file that does not exist yet or cannot be read, so the polling
	 * conditions can run before the log or recording appears.
	 */
	private static String read(File file) {
		try {
			return file.isFile() ? Files.readString(file.toPath()) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
