package com.pelviza.xbmp.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.EventConstants;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.utils.ImagesBundle;
import com.pelviza.xbmp.app.utils.SessionExporter;
import com.pelviza.xbmp.app.utils.TimeUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Records a session to a CSV file in the temp directory: RecordThread writes the session and
 * profile tables, appends queued registries until recording stops, and then rewrites the session
 * table with its final values.
 */
public class CSVRecorder extends AbstractSessionRecorder {

	// Constants.
	public static final String EXTENSION_CSV = "*.csv";
	/**
	 * Every row ends with CRLF on every platform.
	 */
	private static final String END_LINE = "\r\n";

	public static final String SESSION_TABLE_HEADER = "Start,End,Total time,Successes,Errors,Time per module";
	private static final String SESSION_ENTRY = "%s,%s,%s,%s,%s,%s";

	public static final String PROFILE_TABLE_HEADER = "Profile,Information,HW version,Flash policy,Reset settings,"
			+ "Description,Bootloader version,Modem version,File System summary,Pre-script,Post-script";
	/**
	 * Information, description, file system summary and both scripts are written inside quotes;
	 * the scripts also get a pre: or post: prefix.
	 */
	private static final String PROFILE_ENTRY = "%s,\"%s\",%s,%s,%s,\"%s\",%s,%s,\"%s\",\"pre:%s\",\"post:%s\"";

	public static final String PROFILE_SETTINGS_TABLE_HEADER = "Setting,Value";
	private static final String PROFILE_SETTINGS_ENTRY = "%s,%s";

	public static final String PROGRAMMING_REGISTRY_TABLE_HEADER = "Index,Status,Date,Socket,Elapsed,Unique address,Details";
	private static final String PROGRAMMING_REGISTRY_ENTRY = "%s,%s,%s,%s,%s,%s,\"%s\"";

	/**
	 * Both files share one directory, so the temporary file can be renamed onto the session file.
	 */
	public static final File CSV_SESSION_FILE = new File(System.getProperty("java.io.tmpdir"), "xbmp/csv_session.csv"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final File TEMP_CSV_SESSION_FILE = new File(System.getProperty("java.io.tmpdir"), "xbmp/tmp.csv"); //$NON-NLS-1$ //$NON-NLS-2$

	// Variables.
	private LinkedBlockingDeque<ProgrammingRegistry> programmingRecordsQueue = new LinkedBlockingDeque<>();
	private RecordThread recordingThread;

	/**
	 * Constructor. Creates a new {@code CSVRecorder} instance.
	 *
	 * @param eclipseContext - The Eclipse context to obtain registered objects.
	 */
	public CSVRecorder(IEclipseContext eclipseContext) {
		super(eclipseContext);
	}

	/**
	 * Appends a Programming Registry to the CSV session file.
	 *
	 * @param programmingRegistry - The Programming Registry to be written.
	 *
	 * @return {@code true} if the registry was successfully written, {@code false} otherwise.
	 */
	private boolean writeTempProgrammingRecord(ProgrammingRegistry programmingRegistry) {

		BufferedWriter writer = null;

		try {
			// If the session file does not exists do not save the ProgrammingRegistry.
			if (!CSV_SESSION_FILE.exists())
				return false;

			// Create a writer in append mode to add to the existing information.
			writer = new BufferedWriter(new FileWriter(CSV_SESSION_FILE, true));

			AppLogger.logDebug("Record Programming registry in CSV.", CSVRecorder.class);
			writeProgrammingRegistry(programmingRegistry, writer);

		} catch (IOException e) {
			errorMessage = e.getMessage();
			AppLogger.logError(errorMessage, e, this.getClass());
			return false;

		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// Do nothing.
				}
			}
		}

		return true;
	}

	@Override
	public boolean startRecording() {

		// A second call while recording is refused, so only one RecordThread writes the file at a
		// time.
		if (isRecording())
			return false;

		setRecording(true);

		recordingThread = new RecordThread();
		recordingThread.start();

		return true;
	}

	@Override
	protected void processStarted() {
		// Do nothing, the file is created when recording starts.
	}

	@Override
	protected void processStopped() {

		if (!isRecording())
			return;

		// Clearing the flag lets RecordThread leave its loop, after which it rewrites the session
		// table.
		setRecording(false);
		AppLogger.logInfo("Stopped CSV recording operation.", this.getClass());
	}

	@Override
	protected void saveProgrammingRegistry(ProgrammingRegistry registry) {
		if (registry == null)
			return;

		// Queuing instead of writing keeps file I/O off the event thread; null registries are
		// dropped.
		programmingRecordsQueue.add(registry);
	}

	/**
	 * Exports the provided session information as a CSV file to the given destination.
	 *
	 * @param session - The programming session to be exported.
	 * @param destination - The saving destination.
	 *
	 * @return A message indicating an error occurred or {@code null} if the exportation was successful.
	 */
	public static String exportSession(ProgrammingSession session, File destination) {

		// Null-check.
		if (destination == null)
			return XBMPAddon.getBundle().getString("error.csv.file_null");

		String errorMessage = null;
		BufferedWriter writer = null;

		try {
			AppLogger.logInfo("Started CSV report.", CSVRecorder.class);

			// Check if file exists or not, and create it if needed.
			if (!destination.exists())
				destination.createNewFile();

			// The writer is opened without append, so an existing destination is overwritten.
			writer = new BufferedWriter(new FileWriter(destination));

			// Write Session information.
			AppLogger.logDebug("Add Session information to CSV report.", CSVRecorder.class);
			writeSessionInfo(session, writer);

			// Write Profile information.
			AppLogger.logDebug("Add Profile information to CSV report.", CSVRecorder.class);
			writeProfileInfo(session, writer);

			// Write Programming History.
			AppLogger.logDebug("Add History table to CSV report.", CSVRecorder.class);
			writer.write(PROGRAMMING_REGISTRY_TABLE_HEADER + END_LINE);

			// Sort registry entries for exportation.
			List<ProgrammingRegistry> registry = session.getRegistry();
			// Rows are written in REGISTRY_COMPARATOR order, not in the order they were recorded.
			Collections.sort(registry, SessionExporter.REGISTRY_COMPARATOR);

			// Register all programming process information in this session.
			for (ProgrammingRegistry entry : registry)
				writeProgrammingRegistry(entry, writer);

			AppLogger.logInfo("Completed CSV report.", CSVRecorder.class);

		} catch (IOException e) {
			errorMessage = e.getMessage();
			AppLogger.logError(errorMessage, e, CSVRecorder.class);

		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e1) {
					// Do nothing.
				}
			}
		}

		return errorMessage;
	}

	/**
	 * Writes the session information (Start time, end time, total time, time per module, successes and errors) into the given buffered writer.
	 *
	 * @param session - The programming session containing the information to be written.
	 * @param writer - The buffered writer where the information will be written.
	 *
	 * @throws IOException if something fails creating or writing into the .csv file.
	 */
	private static void writeSessionInfo(ProgrammingSession session, BufferedWriter writer) throws IOException {

		// Null-check.
		if (writer == null || session == null)
			return;

		// Obtain session information values.
		int numberOfSuccessfulModules = session.getNumberOfSuccesses();
		int numberOfErrorModules = session.getNumberOfErrors();
		// Each percentage comes from its own count. For example, 7 successes and 2 errors of 9
		// modules give (int)77.7 = 77 % and (int)22.2 = 22 %. With 0 modules, 0/0 is NaN, which
		// casts to 0, giving 0 % and 0 %. A session without an end time gets an empty End cell.
		int totalProgrammingEntries = session.getNumberOfModules();

		// Write the header.
		writer.write(SESSION_TABLE_HEADER + END_LINE);
		// Create and write values entry.
		String sessionString = String.format(
				SESSION_ENTRY,
				TimeUtils.DATE_FORMAT.format(session.getStartTime()),
				session.getEndTime() == null ? "" : TimeUtils.DATE_FORMAT.format(session.getEndTime()),
				TimeUtils.formatTime(session.getTotalTime(), true),
				numberOfSuccessfulModules + " (" + (int)(numberOfSuccessfulModules * 100d / totalProgrammingEntries) + " %)",
				numberOfErrorModules + " (" + (int)(numberOfErrorModules * 100d / totalProgrammingEntries) + " %)",
				TimeUtils.formatTime(session.getTimePerModule(), false)
				);
		writer.write(sessionString);
		// Add two empty lines.
		writer.write(END_LINE);
		// Two blank rows separate the session table from the profile table.
		writer.write(END_LINE);
		writer.flush();
	}

	/**
	 * Writes the profile information and the profile settings of the given programming session
	 * into the given buffered writer.
	 *
	 * @param session - The programming session containing the information to be written.
	 * @param writer - The buffered writer where the information will be written.
	 *
	 * @throws IOException if something fails creating or writing into the .csv file.
	 */
	private static void writeProfileInfo(ProgrammingSession session, BufferedWriter writer) throws IOException {

		// Null-check.
		if (writer == null || session == null)
			return;

		// Obtain profile data.
		ProfileData profileData = session.getProfileData();
		// A null description, summary or script becomes an empty cell, and a null bootloader or
		// modem version shows the localized "none" text.
		String profileDescription = profileData.getProfileDescription();
		String bootloaderVersion = profileData.getBootloaderVersion();
		String modemVersion = profileData.getModemVersion();
		String fileSystemSummary = profileData.getFileSystemSummary();
		String preScript = profileData.getPreScriptCommand();
		String postScript = profileData.getPostScriptCommand();

		// Write the header.
		writer.write(PROFILE_TABLE_HEADER + END_LINE);
		// Create and write values entry.
		String profileDataString = String.format(
				PROFILE_ENTRY,
				profileData.getProfilePath(),
				profileData.getFirmwareInformation(),
				profileData.getHardwareVersion(),
				profileData.getFlashPolicy(),
				profileData.shouldResetSettings() ? XBMPAddon.getBundle().getString("general.yes") : XBMPAddon.getBundle().getString("general.no"),
				profileDescription == null ? "" : profileDescription,
				bootloaderVersion != null ? bootloaderVersion : XBMPAddon.getBundle().getString("general.none"),
				modemVersion != null ? modemVersion : XBMPAddon.getBundle().getString("general.none"),
				fileSystemSummary == null ? "" : fileSystemSummary,
				preScript == null ? "" : preScript,
				postScript == null ? "" : postScript
				);
		writer.write(profileDataString);
		// Add two empty lines.
		writer.write(END_LINE);
		writer.write(END_LINE);

		// Get profile settings.
		List<AbstractXBeeSetting> settings = profileData.getProfileSettings();
		// If there are no profile settings to export end here.
		if (settings.size() == 0) {
			// With no settings, the settings table, including its header, is left out entirely.
			writer.flush();
			return;
		}

		// Otherwise write the profile settings section.
		writer.write(PROFILE_SETTINGS_TABLE_HEADER + END_LINE);
		for (AbstractXBeeSetting setting : settings) {
			String settingString = String.format(
					PROFILE_SETTINGS_ENTRY,
					setting.getATCommand() + " (" + setting.getName() + ")",
					setting.getCurrentValue()
					);
			writer.write(settingString);
			writer.write(END_LINE);
		}
		// Add an empty line.
		writer.write(END_LINE);
		writer.flush();
	}

	/**
	 * Writes the given Programming Registry into the provided buffered writer.
	 *
	 * @param programmingRegistry - Programming Registry to be written.
	 * @param writer - The buffered writer where the Programming Registry will be written.
	 *
	 * @throws IOException if something fails creating or writing into the .csv file.
	 */
	private static synchronized void writeProgrammingRegistry(ProgrammingRegistry programmingRegistry,
			BufferedWriter writer) throws IOException {

		// Null-check.
		if (writer == null || programmingRegistry == null)
			return;

		// Write programming registry into the .csv file.
		String registryString = String.format(PROGRAMMING_REGISTRY_ENTRY, programmingRegistry.getIndex(),
				programmingRegistry.getStatus().getDescription(), programmingRegistry.getDateString(),
				programmingRegistry.getSocket(), programmingRegistry.getElapsed(),
				programmingRegistry.getUniqueAddress(), programmingRegistry.getDetails());
		// The method is static synchronized, so rows from the recording thread and from
		// exportSession are written one at a time. Flushing each row puts it in the file at once.
		writer.write(registryString + END_LINE);
		writer.flush();
	}

	/**
	 * Looks for the old session information lines in the CSV file and replaces them with the new information of this session.
	 */
	private void replaceSessionInfo() {
		if (!sessionFileExists())
			return;

		// Since you can't edit a file on the fly, we need to copy data to another file line by line
		// and finally delete the original and rename this new file.

		File temp = TEMP_CSV_SESSION_FILE;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		// The rewrite keeps every line from the profile table header to the end of the file and
		// drops what comes before it, which is the old session table. The fresh session table is
		// then written in front of the kept lines. If the header is never found, the new file
		// holds only the session table.
		List<String> profileLines = new ArrayList<>();
		boolean started = false;
		boolean success = false;

		try {
			// If the temporal file does not exist, create it.
			if (!temp.exists())
				temp.createNewFile();

			// Create the reader for the current session csv file.
			reader = new BufferedReader(new FileReader(CSV_SESSION_FILE));
			// Create the writer for the temporal file.
			writer = new BufferedWriter(new FileWriter(temp));

			// Go line by line looking for the entry which needs to be replaced.
			String line = reader.readLine();
			while (line != null) {

				// Look the Profile table header since we need to re-write the information.
				if (!started && line.startsWith(PROFILE_TABLE_HEADER))
					started = true;

				// Add the Profile information to be re-written later.
				if (started)
					profileLines.add(line);

				line = reader.readLine();
			}

			// Write session information.
			writeSessionInfo(XBMPAddon.getSession(), writer);

			// Write all the profile information.
			for (String profileLine : profileLines)
				writer.write(profileLine + END_LINE);

			// Set only after the whole copy succeeded, so a failed copy leaves the original file
			// untouched.
			success = true;

		} catch (IOException e) {
			errorMessage = e.getMessage();
			AppLogger.logError(errorMessage, e, this.getClass());

		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// Do nothing.
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Do nothing.
				}
			}
		}

		// The original is deleted before renaming because File.renameTo onto an existing file can
		// fail on some platforms.
		if (success && temp.exists() && sessionFileExists()) {
			// Replace the session file with the temporal one.
			CSV_SESSION_FILE.delete();
			temp.renameTo(CSV_SESSION_FILE);
		}
	}

	/**
	 * Returns a boolean indicating if the CSV session file exists or not.
	 *
	 * @return {@code true} if the CSV session file exists, {@code false} otherwise.
	 */
	private static boolean sessionFileExists() {
		// Only a regular file counts, so a directory at this path is treated as missing.
		if (CSV_SESSION_FILE.exists() && CSV_SESSION_FILE.isFile())
			return true;

		return false;
	}

	/**
	 * Internal recording thread to write programming results in CSV file.
	 */
	private class RecordThread extends Thread {

		@Override
		public void run() {
			// Cleared at the start of each run, so getErrorMessage reports only this recording.
			errorMessage = null;

			AppLogger.logInfo("Started CSV recording operation.", this.getClass());

			BufferedWriter writer = null;

			Map<String, Object> programmingOnMap = new HashMap<>();
			programmingOnMap.put(EventConstants.TOPIC_PROPERTY_STARTED, true);
			// RECORD_CSV with STARTED true, and later false, marks the thread's run. send delivers
			// synchronously.
			eventBroker.send(EventConstants.TOPIC_RECORD_CSV, programmingOnMap);

			try {
				// Check if the CSV session file exists or not.
				if (!sessionFileExists())
					CSV_SESSION_FILE.createNewFile();

				// Opened without append, so content from an earlier session is discarded.
				writer = new BufferedWriter(new FileWriter(CSV_SESSION_FILE));

				// Write the session data for static information.
				AppLogger.logDebug("Record Session information in CSV.", CSVRecorder.class);
				writeSessionInfo(XBMPAddon.getSession(), writer);

				// Write the profile data.
				AppLogger.logDebug("Record Profile information in CSV.", CSVRecorder.class);
				writeProfileInfo(XBMPAddon.getSession(), writer);

				boolean success = true;
				// Write the header.
				writer.write(PROGRAMMING_REGISTRY_TABLE_HEADER + END_LINE);

				try {
					// The header writer is closed here, which also flushes it, because each
					// registry is appended later through its own writer in
					// writeTempProgrammingRecord.
					writer.close();
				} catch (IOException e1) {
					// Do nothing.
				}

				// The queue is drained, then the thread sleeps for 50 ms, until recording stops and
				// the queue is empty. A write failure leaves the loop while recording is still
				// true, and the check below uses that to tell an error from a normal stop.
				while (isRecording() || !programmingRecordsQueue.isEmpty()) {
					while (!programmingRecordsQueue.isEmpty()) {
						// add puts entries at the tail and pop takes them from the head, so
						// registries are written in arrival order.
						success = writeTempProgrammingRecord(programmingRecordsQueue.pop());
						if (!success)
							break;
					}
					if (!success)
						break;
					// Sleep to allow the queue to collect Programming Records.
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// Do nothing.
					}
				}

			} catch (IOException e) {
				errorMessage = e.getMessage();
				AppLogger.logError(errorMessage, e, this.getClass());
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						// Do nothing.
					}
				}
			}

			Map<String, Object> programmingOffMap = new HashMap<>();
			programmingOffMap.put(EventConstants.TOPIC_PROPERTY_STARTED, false);
			eventBroker.send(EventConstants.TOPIC_RECORD_CSV, programmingOffMap);

			if (!isRecording()) {
				// The programming session has finished, so update the Session information in the CSV.
				AppLogger.logDebug("Update Session information in CSV.", CSVRecorder.class);
				// After a normal stop the session table is rewritten, so the end time, totals and
				// percentages reflect the finished session.
				replaceSessionInfo();

			} else {
				// There was an error in the recording process so notify it.

				Map<String, Object> notificationMap = new HashMap<>();
				notificationMap.put(EventConstants.TOPIC_PROPERTY_NOTIFICATION_DATA, new NotificationData(
						XBMPAddon.getBundle().getString("error.csv.record"),
						ImagesBundle.getImage(ImagesBundle.CSV_ERROR_WRITE),
						true,
						true,
						null));
				eventBroker.send(EventConstants.TOPIC_SHOW_NOTIFICATION, notificationMap);
			}
		}
	}

}
