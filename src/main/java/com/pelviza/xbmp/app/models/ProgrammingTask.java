package com.pelviza.xbmp.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbmp.app.EventConstants;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.GeneralPreferencesManager;
import com.pelviza.xbmp.app.utils.TimeUtils;
import com.pelviza.xbmp.app.view.XBeeSlotController;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UISynchronize;

/**
 * The programming of the module inserted in one slot with the profile of the current session.
 * 
 * <p>The work runs on its own thread: pre-script, connection to the module, hardware check, firmware
 * flash as the flash policy says, settings reset and write, file system and modem firmware upload,
 * clean shutdown of cellular modules and post-script. Communication failures are retried up to the
 * number of attempts of the General preferences. The JavaFX properties the history table shows change
 * on the JavaFX thread.</p>
 * 
 * @see ProgrammingRegistry
 */
public class ProgrammingTask {

	// Constants.
	private static final String STATE_SUCCESS = "SUCCESS"; //$NON-NLS-1$
	private static final String STATE_ERROR = "ERROR"; //$NON-NLS-1$
	private static final String STATE_RUNNING = "RUNNING"; //$NON-NLS-1$
	private static final String SOCKET_FORMAT = "Board %d - Slot %d"; //$NON-NLS-1$
	private static final String RADIO_FIRMWARE_FOLDER = "radio_fw"; //$NON-NLS-1$
	private static final String MODEM_FIRMWARE_PREFIX = "fw_"; //$NON-NLS-1$

	/**
	 * The table reads a progress of -1 or -2 percent as undefined, like the slot view.
	 */
	private static final double PROGRESS_UNDEFINED = -0.01;
	private static final double PROGRESS_UNDEFINED_WHITE = -0.02;
	private static final int TICK_PERIOD = 500; // milliseconds
	private static final int MAX_ESTIMATED_PROGRESS = 99;

	/**
	 * Progress reached at the end of each step, in percent.
	 */
	private static final int PROGRESS_CONNECTED = 5;
	private static final int PROGRESS_FLASHED = 60;
	private static final int PROGRESS_SETTINGS = 70;
	private static final int PROGRESS_FILE_SYSTEM = 85;
	private static final int PROGRESS_MODEM = 98;

	// Table properties.
	private final LongProperty index = new SimpleLongProperty();
	private final ObjectProperty<ProgrammingStatus> status = new SimpleObjectProperty<>(ProgrammingStatus.WAITING);
	private final StringProperty date = new SimpleStringProperty();
	private final StringProperty socket = new SimpleStringProperty();
	private final StringProperty progressBar = new SimpleStringProperty("0#" + ProgrammingStatus.WAITING.name()); //$NON-NLS-1$
	private final StringProperty elapsed = new SimpleStringProperty(TimeUtils.formatTime(0, false));
	private final StringProperty uniqueAddress = new SimpleStringProperty(""); //$NON-NLS-1$
	private final StringProperty details = new SimpleStringProperty(""); //$NON-NLS-1$

	// Variables.
	private final XBeeSlot slot;
	private final IEventBroker eventBroker;
	private final UISynchronize uiSync;
	private final ProgrammingSession session;
	private final Date startDate = new Date();
	private final StringBuilder log = new StringBuilder();

	private volatile ProgrammingStatus currentStatus = ProgrammingStatus.WAITING;
	private volatile boolean stopped = false;
	private volatile XBee xbee;
	private volatile Process scriptProcess;
	private volatile boolean progressUndefined = false;
	private long averageProgressTime = 0;
	private String hardwareVersion;
	private Thread thread;

	/**
	 * A failure that retrying does not mend.
	 */
	private static class ProgrammingException extends Exception {

		private static final long serialVersionUID = 1L;

		ProgrammingException(String message) {
			super(message);
		}
	}

	/**
	 * Class constructor. Instantiates a new {@code ProgrammingTask} for the module in the given slot,
	 * programmed with the profile of the current session.
	 * 
	 * @param index The index of the task in the session.
	 * @param slot The slot of the module.
	 * @param context The Eclipse context holding the event broker and the UI synchronizer.
	 */
	public ProgrammingTask(int index, XBeeSlot slot, IEclipseContext context) {
		this.slot = slot;
		this.eventBroker = context.get(IEventBroker.class);
		this.uiSync = context.get(UISynchronize.class);
		this.session = XBMPAddon.getSession();
		this.index.set(index);
		this.date.set(TimeUtils.DATE_FORMAT.format(startDate));
		this.socket.set(String.format(SOCKET_FORMAT, slot.getXBeeBoard().getBoardIndex(), slot.getSlotIndex()));
	}

	/**
	 * Sets the average time a module takes, so the progress follows the time elapsed instead of the
	 * programming steps.
	 * 
	 * @param averageProgressTime The average time in milliseconds.
	 */
	public void setAverageProgressTime(long averageProgressTime) {
		this.averageProgressTime = averageProgressTime;
	}

	/**
	 * Starts programming the module on a new thread.
	 */
	public void startProgramming() {
		thread = new Thread(this::program, "Programming " + socket.get()); //$NON-NLS-1$
		thread.setDaemon(true);
		slot.setBeingProgrammed(true);
		slot.setRetriesNeeded(false);
		thread.start();
	}

	/**
	 * Stops the programming; the task then ends in error.
	 */
	public void stopProgramming() {
		stopped = true;
		XBee device = xbee;
		if (device != null)
			device.close();
		Process process = scriptProcess;
		if (process != null)
			process.destroyForcibly();
	}

	/**
	 * Returns whether the programming thread is still running.
	 * 
	 * @return {@code true} while the task runs, {@code false} otherwise.
	 */
	public boolean isProgrammingProcessActive() {
		return thread != null && thread.isAlive();
	}

	/**
	 * Returns whether the task has ended, in success or in error.
	 * 
	 * @return {@code true} if the task has ended, {@code false} otherwise.
	 */
	public boolean isTaskFinished() {
		return currentStatus == ProgrammingStatus.SUCCESS || currentStatus == ProgrammingStatus.ERROR;
	}

	/**
	 * Programs the module: the work of the task's thread.
	 */
	private void program() {
		AppLogger.logInfo(String.format("[%s] Programming task %d started.", slot, index.get()), getClass());
		setStatus(ProgrammingStatus.IN_PROGRESS);
		sendEvent(EventConstants.TOPIC_UPDATE_STARTED, null, null);
		Timer ticker = startTicker();
		try {
			XBeeProfile profile = session.getXBeeProfile();
			ProfileData data = session.getProfileData();
			runScript(data.getPreScriptCommand(), data.getPreScriptTimeout(), GeneralPreferencesManager.getPreScriptTimeout(),
					data.getPreScriptPath(), PROGRESS_UNDEFINED);
			int attempts = Math.max(1, GeneralPreferencesManager.getProgramRetries());
			for (int attempt = 1;; attempt++) {
				try {
					programModule(profile, data);
					updateProgress(100);
					break;
				} catch (XBeeException e) {
					if (stopped || !slot.getSlotPort().isCD() || attempt >= attempts)
						throw e;
					slot.setRetriesNeeded(true);
					log(MessageFormat.format(XBMPAddon.getBundle().getString("task.retry"), attempt, e.getMessage())); //$NON-NLS-1$
				}
			}
			runScript(data.getPostScriptCommand(), data.getPostScriptTimeout(), GeneralPreferencesManager.getPostScriptTimeout(),
					data.getPostScriptPath(), PROGRESS_UNDEFINED_WHITE);
			ticker.cancel();
			finish(ProgrammingStatus.SUCCESS, XBMPAddon.getBundle().getString("task.success")); //$NON-NLS-1$
		} catch (XBeeException | ProgrammingException | RuntimeException e) {
			ticker.cancel();
			String message = e.getMessage();
			if (stopped)
				message = XBMPAddon.getBundle().getString("task.error.stopped"); //$NON-NLS-1$
			else if (!slot.getSlotPort().isCD())
				message = XBMPAddon.getBundle().getString("task.error.removed"); //$NON-NLS-1$
			log(e.getMessage());
			finish(ProgrammingStatus.ERROR, message);
		}
	}

	/**
	 * Runs one programming attempt on the module.
	 * 
	 * @param profile The profile of the session.
	 * @param data The profile data of the session.
	 * 
	 * @throws XBeeException If the communication with the module fails.
	 * @throws ProgrammingException If the module cannot take the profile.
	 */
	private void programModule(XBeeProfile profile, ProfileData data) throws XBeeException, ProgrammingException {
		XBeeFirmware firmware = session.getXBeeFirmware();
		XBee device = new XBee(slot.getSlotPort());
		xbee = device;
		try {
			if (stopped)
				throw new XBeeException(XBMPAddon.getBundle().getString("task.error.stopped")); //$NON-NLS-1$
			device.open();
			String address = device.get64BitAddress();
			uiSync.syncExec(() -> uniqueAddress.set(address));
			hardwareVersion = device.getHardwareVersion();
			if (!sameNumber(hardwareVersion, firmware.getHardwareVersion()))
				throw new ProgrammingException(MessageFormat.format(XBMPAddon.getBundle().getString("task.error.hardware"), //$NON-NLS-1$
						hardwareVersion, firmware.getHardwareVersion()));
			updateProgress(PROGRESS_CONNECTED);

			String moduleFirmware = device.getFirmwareVersion();
			boolean flash;
			switch (data.getFlashPolicy()) {
			case NEVER:
				flash = false;
				break;
			case DIFFERENT_VERSION:
				flash = !sameNumber(moduleFirmware, firmware.getFirmwareVersion());
				break;
			default:
				flash = true;
				break;
			}
			if (flash) {
				device.updateFirmware(new File(new File(XBMPAddon.PROFILE_TEMP_DIR, RADIO_FIRMWARE_FOLDER), profile.getFirmwareFile()),
						firmware.getFirmwareVersion(), p -> updateProgress(step(PROGRESS_CONNECTED, PROGRESS_FLASHED, p)));
				log(MessageFormat.format(XBMPAddon.getBundle().getString("task.log.flashed"), firmware.getFirmwareVersion())); //$NON-NLS-1$
			}

			if (data.shouldResetSettings()) {
				device.resetSettings();
				log(XBMPAddon.getBundle().getString("task.log.reset")); //$NON-NLS-1$
			}
			List<AbstractXBeeSetting> settings = session.getProfileSettings();
			for (AbstractXBeeSetting setting : settings) {
				if (setting.getATCommand() != null)
					device.setParameter(setting.getATCommand(), setting.getCurrentValue());
			}
			device.writeChanges();
			log(MessageFormat.format(XBMPAddon.getBundle().getString("task.log.settings"), settings.size())); //$NON-NLS-1$
			updateProgress(PROGRESS_SETTINGS);

			if (data.getFileSystemPath() != null) {
				device.uploadFileSystem(new File(data.getFileSystemPath()),
						p -> updateProgress(step(PROGRESS_SETTINGS, PROGRESS_FILE_SYSTEM, p)));
				log(XBMPAddon.getBundle().getString("task.log.file_system")); //$NON-NLS-1$
			}
			if (profile.hasCellularModemFirmware()) {
				File modemFile = getModemFirmwareFile(profile.getAttachedModemFirmwarePaths(), data.getModemVersion());
				device.updateModemFirmware(modemFile, p -> updateProgress(step(PROGRESS_FILE_SYSTEM, PROGRESS_MODEM, p)));
				log(MessageFormat.format(XBMPAddon.getBundle().getString("task.log.modem"), modemFile.getName())); //$NON-NLS-1$
			}
			if (session.getXBeeProtocol() == XBeeProtocol.CELLULAR && XBMPAddon.isCleanShutdownEnabled()) {
				device.shutdown();
				log(XBMPAddon.getBundle().getString("task.log.shutdown")); //$NON-NLS-1$
			}
		} finally {
			device.close();
			xbee = null;
		}
	}

	/**
	 * Returns the modem firmware file of the given version, or the first one when none matches.
	 * 
	 * @param paths The modem firmware files of the profile.
	 * @param modemVersion The modem version of the profile, may be {@code null}.
	 * 
	 * @return The modem firmware file.
	 */
	private static File getModemFirmwareFile(List<String> paths, String modemVersion) {
		for (String path : paths) {
			if (modemVersion != null && new File(path).getName().startsWith(MODEM_FIRMWARE_PREFIX + modemVersion + ".")) //$NON-NLS-1$
				return new File(path);
		}
		return new File(paths.get(0));
	}

	/**
	 * Runs a pre or post programming script in its folder.
	 * 
	 * <p>The timeout is the profile's, or the General preferences' one when they override it.</p>
	 * 
	 * @param command The command, {@code null} when there is no script.
	 * @param profileTimeout The timeout of the profile in seconds, may be empty.
	 * @param preferencesTimeout The timeout of the preferences in seconds.
	 * @param folder The folder of the script files, may be {@code null}.
	 * @param undefinedProgress The undefined progress to show while it runs.
	 * 
	 * @throws ProgrammingException If the script fails, times out or the task is stopped.
	 */
	private void runScript(String command, String profileTimeout, int preferencesTimeout, String folder,
			double undefinedProgress) throws ProgrammingException {
		if (command == null || command.trim().isEmpty())
			return;
		int timeout = GeneralPreferencesManager.getDefaultScriptsTimeout();
		if (GeneralPreferencesManager.getOverrideScriptsTimeout())
			timeout = preferencesTimeout;
		else if (profileTimeout != null && profileTimeout.trim().matches("\\d+")) //$NON-NLS-1$
			timeout = Integer.parseInt(profileTimeout.trim());
		showUndefinedProgress(undefinedProgress);
		File output = null;
		try {
			output = File.createTempFile("xbmp_script", ".log"); //$NON-NLS-1$ //$NON-NLS-2$
			ProcessBuilder builder = XBMPAddon.isWindows() ? new ProcessBuilder("cmd", "/c", command) //$NON-NLS-1$ //$NON-NLS-2$
					: new ProcessBuilder("sh", "-c", command); //$NON-NLS-1$ //$NON-NLS-2$
			if (folder != null && new File(folder).isDirectory())
				builder.directory(new File(folder));
			builder.redirectErrorStream(true).redirectOutput(output);
			if (stopped)
				throw new ProgrammingException(XBMPAddon.getBundle().getString("task.error.stopped")); //$NON-NLS-1$
			scriptProcess = builder.start();
			if (!scriptProcess.waitFor(timeout, TimeUnit.SECONDS)) {
				scriptProcess.destroyForcibly();
				throw new ProgrammingException(MessageFormat.format(XBMPAddon.getBundle().getString("task.error.script_timeout"), //$NON-NLS-1$
						command, timeout));
			}
			int exitCode = scriptProcess.exitValue();
			String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).trim();
			log(MessageFormat.format(XBMPAddon.getBundle().getString("task.log.script"), command, exitCode, text)); //$NON-NLS-1$
			if (exitCode != 0)
				throw new ProgrammingException(MessageFormat.format(XBMPAddon.getBundle().getString("task.error.script"), //$NON-NLS-1$
						command, exitCode));
		} catch (IOException e) {
			throw new ProgrammingException(MessageFormat.format(XBMPAddon.getBundle().getString("task.error.script"), //$NON-NLS-1$
					command, e.getMessage()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ProgrammingException(XBMPAddon.getBundle().getString("task.error.stopped")); //$NON-NLS-1$
		} finally {
			scriptProcess = null;
			progressUndefined = false;
			if (output != null)
				output.delete();
		}
	}

	/**
	 * Ends the task: updates the table, records the registry in the session and sends the result.
	 * 
	 * @param result {@code SUCCESS} or {@code ERROR}.
	 * @param message The short details of the result.
	 */
	private void finish(ProgrammingStatus result, String message) {
		String elapsedText = TimeUtils.formatTime((System.currentTimeMillis() - startDate.getTime()) / 1000, false);
		String detailsText = log.length() == 0 ? message : message + XBMPAddon.DETAILS_SEPARATOR + log;
		ProgrammingRegistry registry = new ProgrammingRegistry(index.get(), uniqueAddress.get(), startDate, result,
				elapsedText, socket.get(), hardwareVersion, detailsText);
		boolean success = result == ProgrammingStatus.SUCCESS;
		uiSync.syncExec(() -> {
			elapsed.set(elapsedText);
			details.set(detailsText);
			progressBar.set((success ? "1.0#" : "0.0#") + (success ? STATE_SUCCESS : STATE_ERROR)); //$NON-NLS-1$ //$NON-NLS-2$
			session.addRegistry(registry);
			slot.setBeingProgrammed(false);
		});
		setStatus(result);
		AppLogger.logInfo(String.format("[%s] Programming task %d finished: %s", slot, index.get(), message), getClass());
		if (success)
			sendEvent(EventConstants.TOPIC_UPDATE_SUCCESS, null, null);
		else
			sendEvent(EventConstants.TOPIC_UPDATE_ERROR, EventConstants.TOPIC_PROPERTY_ERROR_MSG, message);
		sendEvent(EventConstants.TOPIC_TASK_FINISHED, EventConstants.TOPIC_PROPERTY_REGISTRY, registry);
	}

	/**
	 * Starts the timer that shows the elapsed time and, with an average time set, the progress.
	 * 
	 * @return The timer.
	 */
	private Timer startTicker() {
		Timer ticker = new Timer(true);
		ticker.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				long time = System.currentTimeMillis() - startDate.getTime();
				uiSync.syncExec(() -> elapsed.set(TimeUtils.formatTime(time / 1000, false)));
				if (averageProgressTime > 0 && !progressUndefined)
					showProgress((int) Math.min(MAX_ESTIMATED_PROGRESS, time * 100 / averageProgressTime));
			}
		}, TICK_PERIOD, TICK_PERIOD);
		return ticker;
	}

	/**
	 * Shows the progress of the programming steps, unless it follows the average time.
	 * 
	 * @param percentage The progress, 0 to 100.
	 */
	private void updateProgress(int percentage) {
		if (averageProgressTime <= 0)
			showProgress(percentage);
	}

	/**
	 * Shows a progress in the slot and the table.
	 * 
	 * @param percentage The progress, 0 to 100.
	 */
	private void showProgress(int percentage) {
		uiSync.syncExec(() -> progressBar.set(percentage / 100.0 + "#" + STATE_RUNNING)); //$NON-NLS-1$
		sendEvent(EventConstants.TOPIC_UPDATE_PROGRESS, EventConstants.TOPIC_PROPERTY_PERCENTAGE, Integer.valueOf(percentage));
	}

	/**
	 * Shows an undefined progress in the slot and the table.
	 * 
	 * @param progress {@link #PROGRESS_UNDEFINED} or {@link #PROGRESS_UNDEFINED_WHITE}.
	 */
	private void showUndefinedProgress(double progress) {
		progressUndefined = true;
		uiSync.syncExec(() -> progressBar.set(progress + "#" + STATE_RUNNING)); //$NON-NLS-1$
		sendEvent(EventConstants.TOPIC_UPDATE_PROGRESS, EventConstants.TOPIC_PROPERTY_PERCENTAGE, Integer.valueOf(progress == PROGRESS_UNDEFINED
				? XBeeSlotController.PROGRESS_UNDEFINED : XBeeSlotController.PROGRESS_UNDEFINED_WHITE));
	}

	/**
	 * Sets the status on the JavaFX thread.
	 * 
	 * @param newStatus The new status.
	 */
	private void setStatus(ProgrammingStatus newStatus) {
		currentStatus = newStatus;
		uiSync.syncExec(() -> status.set(newStatus));
	}

	/**
	 * Sends an event about this task's slot.
	 * 
	 * @param topic The topic.
	 * @param key The key of the extra property, {@code null} for none.
	 * @param value The extra property.
	 */
	private void sendEvent(String topic, String key, Object value) {
		Map<String, Object> data = new HashMap<>();
		data.put(EventConstants.TOPIC_PROPERTY_XBEE_SLOT, slot);
		if (key != null)
			data.put(key, value);
		eventBroker.send(topic, data);
	}

	/**
	 * Adds an entry to the long details of the task, kept on one line without double quotes so the
	 * registry fits in a line of the CSV recording.
	 * 
	 * @param entry The entry.
	 */
	private void log(String entry) {
		log.append(log.length() == 0 ? "" : "; ").append(String.valueOf(entry).replaceAll("\\s+", " ").replace('"', '\'')); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Returns the progress within a step.
	 */
	private static int step(int from, int to, int percentage) {
		return from + (to - from) * percentage / 100;
	}

	/**
	 * Returns whether two hexadecimal version numbers are equal, so "0x4A" equals "4a".
	 */
	private static boolean sameNumber(String version1, String version2) {
		try {
			return Long.parseLong(version1.toLowerCase().replace("0x", ""), 16) //$NON-NLS-1$ //$NON-NLS-2$
					== Long.parseLong(version2.toLowerCase().replace("0x", ""), 16); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NumberFormatException | NullPointerException e) {
			return version1 != null && version1.equalsIgnoreCase(version2);
		}
	}

	public LongProperty indexProperty() {
		return index;
	}

	public ObjectProperty<ProgrammingStatus> statusProperty() {
		return status;
	}

	public StringProperty dateProperty() {
		return date;
	}

	public StringProperty socketProperty() {
		return socket;
	}

	public StringProperty progressBarProperty() {
		return progressBar;
	}

	public StringProperty elapsedProperty() {
		return elapsed;
	}

	public StringProperty uniqueAddressProperty() {
		return uniqueAddress;
	}

	public StringProperty detailsProperty() {
		return details;
	}

	/**
	 * Returns the slot of the module.
	 * 
	 * @return The slot.
	 */
	public XBeeSlot getXBeeSlot() {
		return slot;
	}

	/**
	 * Returns the socket of the module, as "Board n - Slot m".
	 * 
	 * @return The socket.
	 */
	public String getSocket() {
		return socket.get();
	}

	/**
	 * Returns the 64-bit address of the module, empty until it is read.
	 * 
	 * @return The address.
	 */
	public String getUniqueAddress() {
		return uniqueAddress.get();
	}

	/**
	 * Returns the status of the task, as the table shows it.
	 * 
	 * @return The status.
	 */
	public ProgrammingStatus getStatus() {
		return status.get();
	}
}
