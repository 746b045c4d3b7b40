/*
 * Runs the database recorder against a MySQL-protocol server reached through the recording
 * preferences. The session helper sets those preferences, starts a session on the zigbee sample
 * profile and makes it the XBMPAddon session. The recorder is then driven only through broker
 * events: PROGRAMMING_TASK_FINISHED for each task and STOP_PROCESS at the end. Results are read
 * back with plain JDBC queries, polled while the recorder works on its own thread, or through
 * recorded RECORD_SQL and SHOW_NOTIFICATION events and the recorder's error message.
 */
package com.pelviza.xbmp.app.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbmp.app.TestHost;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.RecordingPreferencesManager;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

/**
 * Database recording on a MySQL-protocol server (MariaDB), reached as the Recording preferences say:
 * XBMP_DB_HOST, XBMP_DB_PORT, XBMP_DB_USER and XBMP_DB_PASSWORD (localhost, 3306, xbmp, xbmp).
 */
class MySQLRecorderTest {

	/**
	 * Each connection setting comes from the environment with a local default, and the same values
	 * feed both the preferences and the direct connection made by connect.
	 */
	private static final String HOST = System.getenv().getOrDefault("XBMP_DB_HOST", "localhost");
	private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("XBMP_DB_PORT", "3306"));
	private static final String USER = System.getenv().getOrDefault("XBMP_DB_USER", "xbmp");
	private static final String PASSWORD = System.getenv().getOrDefault("XBMP_DB_PASSWORD", "xbmp");

	@Test
	void recordsTheUserProfileSessionAndTasksOfASession() throws Exception {
		ProgrammingSession session = session(PORT);
		List<Event> recording = TestHost.record("RECORD_SQL");
		MySQLRecorder recorder = new MySQLRecorder(TestHost.context());
		recorder.startRecording();
		// Tasks are sent only after a RECORD_SQL event with STARTED true, so they reach a recorder
		// that has connected.
		TestHost.waitFor("the connection", 20, () -> recording.stream().anyMatch(e -> Boolean.TRUE.equals(e.getProperty("STARTED"))));
		Date date = new Date();
		for (int index = 1; index <= 3; index++) {
			// Registry 2 is the only error. Its time "01:02" is expected back as an elapsed of 62,
			// that is 1 minute and 2 seconds.
			ProgrammingRegistry registry = new ProgrammingRegistry(index, "0013A2004000000" + index, date,
					index == 2 ? ProgrammingStatus.ERROR : ProgrammingStatus.SUCCESS, "01:0" + index, "Board 1 - Slot " + index,
					"0x50", "Details " + index);
			session.addRegistry(registry);
			TestHost.broker().send("PROGRAMMING_TASK_FINISHED", Map.of("REGISTRY", registry));
		}
		// The 65 given here is expected back as time_per_module. After STOP_PROCESS the test waits
		// for end_date to appear on the session row.
		session.endSession(200, 65);
		TestHost.broker().send("STOP_PROCESS", null);

		// The session's start time, formatted to milliseconds, is the key by which the session and
		// task rows are looked up.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(session.getStartTime());
		try (Connection connection = connect()) {
			TestHost.waitFor("the end of the session", 20,
					() -> query(connection, "SELECT end_date FROM xbmp.session_xbmp WHERE start_date=?", start) != null);
			// The profile row is found by the profile's path, and its file_md5 column is then used
			// as profile_id in the settings and task tables.
			String profile = query(connection, "SELECT file_md5 FROM xbmp.profile_xbmp WHERE file_path=?",
					session.getProfileData().getProfilePath());
			assertNotNull(profile);
			assertEquals("11", query(connection, "SELECT COUNT(*) FROM xbmp.profile_settings_xbmp WHERE profile_id=?", profile));
			assertEquals("1234", query(connection, "SELECT at_value FROM xbmp.profile_settings_xbmp WHERE profile_id=? AND at_command='ID'", profile));
			// The user row is reached through the session's user_mac, which must match a mac that
			// has a PC name.
			String user = query(connection, "SELECT user_mac FROM xbmp.session_xbmp WHERE start_date=?", start);
			assertNotNull(query(connection, "SELECT name_pc FROM xbmp.user_xbmp WHERE mac=?", user));
			assertEquals("3", query(connection, "SELECT num_modules FROM xbmp.session_xbmp WHERE start_date=?", start));
			assertEquals("1", query(connection, "SELECT num_errors FROM xbmp.session_xbmp WHERE start_date=?", start));
			assertEquals("65", query(connection, "SELECT time_per_module FROM xbmp.session_xbmp WHERE start_date=?", start));
			assertEquals("3", query(connection, "SELECT COUNT(*) FROM xbmp.programming_task_xbmp WHERE session_start=? AND profile_id=?", start, profile));
			assertEquals("62", query(connection, "SELECT elapsed FROM xbmp.programming_task_xbmp WHERE session_start=? AND task_id=2", start));
		}
	}

	@Test
	void theCreationScriptRunsTwiceWithoutHarm() throws Exception {
		try (Connection connection = connect()) {
			for (int run = 1; run <= 2; run++) {
				// The creation script runs twice on one connection, and afterwards five tables
				// matching the pattern are expected.
				new ScriptRunner(connection, false, true, false).runScript(new InputStreamReader(
						getClass().getResourceAsStream("/resources/database/database_creation_script.sql")));
			}
			try (Statement statement = connection.createStatement();
					ResultSet tables = statement.executeQuery("SHOW TABLES FROM xbmp LIKE '%_xbmp'")) {
				int count = 0;
				while (tables.next())
					count++;
				assertEquals(5, count);
			}
		}
	}

	@Test
	void aRefusedConnectionSetsTheErrorMessageAndTellsTheUser() throws Exception {
		// Port 1 is written to the preferences so that the recorder's connection attempt fails.
		session(1);
		List<Event> notifications = TestHost.record("SHOW_NOTIFICATION");
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		// A default handler collects exceptions thrown on any thread, so an error on the
		// recorder's connection thread shows up in uncaught instead of only in the output.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		MySQLRecorder recorder = new MySQLRecorder(TestHost.context());
		recorder.startRecording();
		TestHost.waitFor("the notification", 20, () -> !notifications.isEmpty());
		TestHost.broker().send("STOP_PROCESS", null);
		// Waits up to ten seconds for each live thread whose class name ends with
		// $ConnectionThread, then restores the default handler before asserting.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("$ConnectionThread"))
				thread.join(10000);
		}
		Thread.setDefaultUncaughtExceptionHandler(null);

		assertEquals(List.of(), uncaught, "the connection thread ends without an error");

		assertTrue(recorder.getErrorMessage().startsWith("Could not connect to the database: "), recorder.getErrorMessage());
		// The notification is expected to wrap the recorder's error message and to carry at least
		// one action.
		NotificationData notification = (NotificationData) notifications.get(0).getProperty("NOTIFICATION_DATA");
		assertTrue(notification.getText().startsWith("The connection with the database was lost: Could not connect to the database: "));
		assertFalse(notification.getActions().isEmpty(), "the Details action");
	}

	/**
	 * All four preferences are set on every call because they stay in the shared host between
	 * tests; the port-1 test would otherwise leave its port behind. The session is started before
	 * it becomes the XBMPAddon session.
	 */
	private static ProgrammingSession session(int port) throws Exception {
		TestHost.context();
		RecordingPreferencesManager.setDatabaseHostname(HOST);
		RecordingPreferencesManager.setDatabasePort(port);
		RecordingPreferencesManager.setDatabaseUser(USER);
		RecordingPreferencesManager.setDatabasePassword(PASSWORD);
		ProgrammingSession session = new ProgrammingSession(
				ZIPProfileParser.parseProfile(TestHost.profile("zigbee").getPath(), XBMPAddon.PROFILE_TEMP_DIR));
		session.startSession();
		XBMPAddon.setSession(session);
		return session;
	}

	/**
	 * The URL names no default schema, so every query names the xbmp schema itself.
	 */
	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/?useSSL=false", USER, PASSWORD);
	}

	/**
	 * Binds each parameter as a string, in order, and returns the first column of the first row,
	 * or null when there is no row or anything fails. The waits rely on that null while a row or
	 * table is still missing.
	 */
	private static String query(Connection connection, String sql, String... parameters) {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++)
				statement.setString(i + 1, parameters[i]);
			try (ResultSet result = statement.executeQuery()) {
				return result.next() ? result.getString(1) : null;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
