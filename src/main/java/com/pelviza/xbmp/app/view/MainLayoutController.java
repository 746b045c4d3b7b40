package com.pelviza.xbmp.app.view;

import com.pelviza.efx.uicomponents.models.HyperlinkText;
import com.pelviza.efx.update.UpdateActivator;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbmp.app.EventConstants;
import com.pelviza.xbmp.app.HardwareRefreshTask;
import com.pelviza.xbmp.app.XBeeSlotsManager;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.CSVRecorder;
import com.pelviza.xbmp.app.models.CircularList;
import com.pelviza.xbmp.app.models.MySQLRecorder;
import com.pelviza.xbmp.app.models.NotificationData;
import com.pelviza.xbmp.app.models.ProgrammingSession;
import com.pelviza.xbmp.app.models.ProgrammingTask;
import com.pelviza.xbmp.app.models.XBeeBoard;
import com.pelviza.xbmp.app.models.XBeeSlot;
import com.pelviza.xbmp.app.preferences.GeneralPreferencesManager;
import com.pelviza.xbmp.app.preferences.RecordingPreferencesManager;
import com.pelviza.xbmp.app.update.UpdateManager;
import com.pelviza.xbmp.app.utils.ImagesBundle;
import com.pelviza.xbmp.app.utils.SessionExporter;
import com.pelviza.xbmp.app.utils.SessionParser;
import com.pelviza.xbmp.app.utils.TimeUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;
import com.pelviza.xctung.firmware.utils.FileUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Controller for the main layout view. Contains a toolbar, a status bar, the boards area
 * and a {@code TableView} with the history of tasks' states.
 */
public class MainLayoutController implements Initializable, EventHandler {
	/*
	 * The command IDs of the toolbar buttons.
	 */
	private static final String COMMAND_OPEN_PROFILE = "com.pelviza.xbmp.app.commands.openProfile"; //$NON-NLS-1$
	private static final String COMMAND_VIEW_PROFILE = "com.pelviza.xbmp.app.commands.viewProfile"; //$NON-NLS-1$
	private static final String COMMAND_PREFERENCES = "com.pelviza.xbmp.app.commands.preferences"; //$NON-NLS-1$
	private static final String COMMAND_FEEDBACK = "com.pelviza.xbmp.app.commands.feedback"; //$NON-NLS-1$

	/*
	 * Constants.
	 */
	private static final String FXML_XBEE_BOARD = "/com/pelviza/xbmp/app/view/XBeeBoardLayout.fxml";
	private static final String FXML_HISTORY_TABLE = "/com/pelviza/xbmp/app/view/HistoryTable.fxml"; //$NON-NLS-1$
	private static final String STYLE_APP_RUNNING = "button-start-running"; //$NON-NLS-1$
	private static final String STYLE_APP_STOPPED = "button-start"; //$NON-NLS-1$
	private static final int NOTIFICATION_TIMEOUT = 6000; // 6 seconds
	private static final boolean USE_AVERAGE_PROGRESS_TIME = true;
	/**
	 * Size of the sample window for the retry-free average; no estimate exists until this many
	 * samples are collected.
	 */
	private static final int AVERAGE_TIME_TASKS = 5;

	/*
	 * I18Ned buttons.
	 */
	@FXML
	private BorderPane decorationArea;
	@FXML
	private Button loadProfileButton;
	@FXML
	private Button preferencesButton;
	@FXML
	private Button feedbackButton;
	@FXML
	private Button profileInfoButton;
	@FXML
	private Button startButton;
	@FXML
	private Button cancelTestButton;

	/*
	 * Profile labels.
	 */
	@FXML
	private Label profileNameLabel;
	@FXML
	private Label profileDescriptionLabel;

	/*
	 * Programming session labels.
	 */
	@FXML
	private Label modulesProgrammedLabel;
	@FXML
	private Label totalTimeLabel;
	@FXML
	private Label timePerModuleLabel;
	@FXML
	private Label sessionStatusLabel;

	/*
	 * Application update labels.
	 */
	@FXML
	private Label updateStatusLabel;

	/*
	 * Status bar icons.
	 */
	@FXML
	private ImageView sessionStatusImageView;
	@FXML
	private ImageView sqlRecordStatusImageView;
	@FXML
	private ImageView csvRecordStatusImageView;

	/*
	 * Status bar boxes.
	 */
	@FXML
	private HBox statusBox;
	@FXML
	private HBox updateBox;
	@FXML
	private HBox profileInfoBox;

	/*
	 * Panels.
	 */
	@FXML
	private VBox boardsBox;
	@FXML
	private HBox noBoardsBox;

	@FXML
	private AnchorPane tableViewPane;

	@FXML
	private AnchorPane toolbarPane;

	/*
	 * Tooltips.
	 */
	@FXML
	private Tooltip startSessionTooltip;

	/*
	 * Eclipse services.
	 */
	private ECommandService commandService;
	private EHandlerService handlerService;
	private IEclipseContext eclipseContext;
	private IEventBroker eventBroker;

	/*
	 * Slots manager.
	 */
	private XBeeSlotsManager xbeeSlotsManager;

	/*
	 * Programming tasks history table.
	 */
	private HistoryTableController historyTable;

	/*
	 * Timer to monitor the programming time.
	 */
	private Timer timer;

	/*
	 * Notifications.
	 */
	private NotificationPane notificationPane;
	private ImageView notificationImageView;
	/**
	 * FIFO queue of notifications waiting for the current one to hide.
	 */
	private ArrayList<NotificationData> notificationList = new ArrayList<>();

	/*
	 * Session stats.
	 */
	private int taskIndex = 1;
	/**
	 * Counted in seconds, one per timer tick; averageTime and averageTimeWithoutRetries are in
	 * milliseconds.
	 */
	private long totalTime = 0;
	private long averageTime = 0;
	private long averageTimeWithoutRetries = 0;

	/*
	 * Hardware refresh service.
	 */
	private Service<Void> refreshHardwareService;

	/*
	 * CLI indicators.
	 */
	private boolean skipDriversCheck = false;

	/*
	 * Recorders.
	 */
	private CSVRecorder csvRecorder;
	private MySQLRecorder sqlRecorder;

	/*
	 * Maps the slot identifier and the time it started processing its programming task. Needed
	 * for calculating the programming average time.
	 */
	private HashMap<String, Long> averageTimes = new HashMap<>();

	/*
	 * Maps the <code>TitledPane</code> of the boards to their prefix ID.
	 */
	private HashMap<String, TitledPane> xbeeBoardControls = new HashMap<>();

	/*
	 * Path of the profile used in the last started session, so that when the session is
	 * started again with the same profile the user is asked whether to use a different one.
	 */
	private String oldProfilePath = ""; //$NON-NLS-1$

	/*
	 * Circular list, to keep track of the average programming times (without retries) of the
	 * boards and calculate an estimated finish time of the programming jobs.
	 */
	private CircularList averageTimesList = new CircularList(AVERAGE_TIME_TASKS);

	/*
	 * (non-Javadoc)
	 * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Load the history table.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_HISTORY_TABLE));
		loader.setResources(XBMPAddon.getBundle());
		try {
			// The controller used below as historyTable comes from this load. resetSessionStats at
			// the end of this method uses it.
			tableViewPane.getChildren().add(loader.load());
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}

		// Hide profile info labels.
		profileInfoBox.setVisible(false);

		// Get the history table controller.
		historyTable = loader.getController();

		// Initialize notifications.
		initializeNotificationPane();

		// Create status bar icon tooltips.
		Tooltip.install(csvRecordStatusImageView, new Tooltip(XBMPAddon.getBundle().getString("tooltip.recording.csv"))); //$NON-NLS-1$
		Tooltip.install(sqlRecordStatusImageView, new Tooltip(XBMPAddon.getBundle().getString("tooltip.recording.sql"))); //$NON-NLS-1$

		// Initialize session stats.
		resetSessionStats();
	}

	/**
	 * Handles the <code>openProfile</code> command. This command corresponds to the load
	 * profile button.
	 * 
	 * @return The <code>File</code> returned when opening the profile.
	 */
	@FXML
	public File handleOpenProfile() {
		ParameterizedCommand command = commandService.createCommand(COMMAND_OPEN_PROFILE, null);
		return (File) handlerService.executeHandler(command);
	}

	/**
	 * Handles the <code>viewProfile</code> command. This command corresponds to the profile
	 * info button.
	 */
	@FXML
	public void handleViewProfile() {
		ParameterizedCommand command = commandService.createCommand(COMMAND_VIEW_PROFILE, null);
		handlerService.executeHandler(command);
	}

	/**
	 * Raised when the user clicks on the 'Start'/'Stop' button. This method starts/stops
	 * the programming process.
	 *
	 * @param event The {@code MouseEvent} that fired this method.
	 */
	@FXML
	public void handleStartStop(MouseEvent event) {
		// Only the primary button starts or stops the session. The simulated test-mode click also
		// uses the primary button.
		if (event.getButton() != MouseButton.PRIMARY)
			return;
		// The hover icon is faked again only if no dialog interrupted the click. A question or
		// file dialog means the pointer may no longer be over the button, so every branch that
		// opens one clears this flag.
		boolean checkHover = true;
		if (!XBMPAddon.isProcessRunning()) {
			// Check if a session is loaded.
			ProgrammingSession session = XBMPAddon.getSession();
			// If there is no session or the user wants a different profile, open the
			// selection dialog.
			boolean openProfile = false;
			if (session == null) {
				openProfile = true;

				// The callback stores the inverse of the checkbox, so ticking the checkbox stops
				// this dialog from appearing again.
				if (GeneralPreferencesManager.showInfoDialog())
					XBMPAddon.openDontShowAgainInfo(XBMPAddon.getBundle()
							.getString("info.start_session_title"),
							XBMPAddon.getBundle().getString("info.start_session_message"),
							b -> GeneralPreferencesManager.setShowInfoDialog(!b));
			} else if (session.getProfileData().getProfilePath().equals(oldProfilePath)) {
				// The session still holds the profile of the last started session. A question
				// dialog follows, so the hover icon is not faked afterwards.
				checkHover = false;
				if (XBMPAddon.openQuestion(XBMPAddon.getBundle()
						.getString("question.use_different_profile_title"), //$NON-NLS-1$
						XBMPAddon.getBundle().getString("question.use_different_profile_description"))) //$NON-NLS-1$
					openProfile = true;
			}
			// Load the selected zipped profile.
			if (openProfile) {
				File selectedProfile = handleOpenProfile();
				if (selectedProfile == null)
					return;
				// The session is read again because choosing a file replaces it. It stays the same
				// (or null) if no session could be created from the chosen file, and in that case
				// nothing starts.
				if (XBMPAddon.getSession() == session)
					return;
				session = XBMPAddon.getSession();
				checkHover = false;
			}

			// If needed, check whether the Modem USB drivers are installed.
			if (!skipDriversCheck && requiresModemUsbDrivers(session)) {
				if (!showModemUsbDriversWarning())
					return;
			}

			// Recorded only after the driver check passes, so a cancelled start does not count as
			// having used this profile.
			oldProfilePath = session.getProfileData().getProfilePath();
			// Send the start event.
			AppLogger.logDebug("Start programming process. Start button clicked.", getClass()); //$NON-NLS-1$
			loadProfileButton.setDisable(true);
			cancelTestButton.setDisable(false);
			// IEventBroker.send delivers synchronously, so processStarted has already created the
			// tasks before the start button is reconfigured. The call below uses the
			// non-short-circuit & on purpose: startRecorders must run even when checkHover is
			// already false, and && would skip starting the recorders.
			eventBroker.send(EventConstants.TOPIC_START_PROCESS, null);
			// Update start button.
			configureStartButton(true, checkHover & !startRecorders(), event);
			// Update status label.
			setSessionStatus(false);
		} else {
			AppLogger.logDebug("Stop button clicked.", getClass()); //$NON-NLS-1$
			// If there are boards being programmed, ask for confirmation before cancelling
			// and send a stop event.
			if (xbeeSlotsManager.isAnyModuleBeingProgrammed()) {
				if (!XBMPAddon.openQuestion(XBMPAddon.getBundle()
						.getString("question.stop_programming_title"), //$NON-NLS-1$
						XBMPAddon.getBundle().getString("question.stop_programming_message"))) //$NON-NLS-1$
					return;
			}
			AppLogger.logDebug("Programming process must be finished.", getClass()); //$NON-NLS-1$

			loadProfileButton.setDisable(false);
			// Send the stop event.
			eventBroker.send(EventConstants.TOPIC_STOP_PROCESS, null);
			// Update start button.
			configureStartButton(false, false, event);
			// Update status label.
			setSessionStatus(true);
		}
	}

	/**
	 * Turns test mode off; the button stays disabled afterwards.
	 */
	@FXML
	public void handleCancelTest() {
		XBMPAddon.setTestMode(false);
		cancelTestButton.setDisable(true);
	}

	/**
	 * Configures the Eclipse services so that they can be used in this controller.
	 *
	 * @param context The Eclipse context where the services reside in.
	 */
	public void configureServices(IEclipseContext context) {
		// Store the Eclipse context.
		eclipseContext = context;
		// Configure handlers services.
		commandService = eclipseContext.get(ECommandService.class);
		handlerService = eclipseContext.get(EHandlerService.class);
		// Register as event handler.
		eventBroker = eclipseContext.get(IEventBroker.class);

		// Register for the events we are interested in.
		eventBroker.subscribe(EventConstants.TOPIC_START_PROCESS, this);
		// Subscriptions come before parseCommandLineArgs because -profile sends PROFILE_SELECTED
		// through the broker, and this controller must already receive it. The command and handler
		// services are fetched first because the toolbar handlers use them.
		eventBroker.subscribe(EventConstants.TOPIC_STOP_PROCESS, this);
		eventBroker.subscribe(EventConstants.TOPIC_XBEE_INSERTED, this);
		eventBroker.subscribe(EventConstants.TOPIC_UPDATE_STARTED, this);
		eventBroker.subscribe(EventConstants.TOPIC_UPDATE_SUCCESS, this);
		eventBroker.subscribe(EventConstants.TOPIC_PROFILE_SELECTED, this);
		eventBroker.subscribe(EventConstants.TOPIC_BOARD_ATTACHED, this);
		eventBroker.subscribe(EventConstants.TOPIC_BOARD_DETACHED, this);
		eventBroker.subscribe(EventConstants.TOPIC_STOP_SERVICES, this);
		eventBroker.subscribe(EventConstants.TOPIC_APP_UPDATE_SHOW, this);
		eventBroker.subscribe(EventConstants.TOPIC_APP_UPDATE_HIDE, this);
		eventBroker.subscribe(EventConstants.TOPIC_APP_UPDATE_PROGRESS, this);
		eventBroker.subscribe(EventConstants.TOPIC_SHOW_NOTIFICATION, this);
		eventBroker.subscribe(EventConstants.TOPIC_HIDE_NOTIFICATION, this);
		eventBroker.subscribe(EventConstants.TOPIC_RECORD_CSV, this);
		eventBroker.subscribe(EventConstants.TOPIC_RECORD_SQL, this);

		// Create XBee sockets views.
		createXBeeSlotViews();

		// Check for command line parameters.
		parseCommandLineArgs();

		// Upon completion, start services.
		startServices();

		// Initialize the global preferences store.
		XBMPAddon.getPreferenceStore();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		// Topics and property keys must match the strings used by the senders. RECORD_CSV and
		// RECORD_SQL need a STARTED property, because a missing value makes the Boolean unboxing
		// throw NullPointerException.
		switch (event.getTopic()) {
		case EventConstants.TOPIC_STOP_SERVICES:
			stopServices();
			break;
		case EventConstants.TOPIC_PROFILE_SELECTED:
			profileSelected((File) event.getProperty(EventConstants.TOPIC_PROPERTY_FILE));
			break;
		case EventConstants.TOPIC_BOARD_ATTACHED:
			boardAttached((XBeeBoard) event.getProperty(EventConstants.TOPIC_PROPERTY_BOARD));
			break;
		case EventConstants.TOPIC_BOARD_DETACHED:
			boardDetached((XBeeBoard) event.getProperty(EventConstants.TOPIC_PROPERTY_BOARD));
			break;
		case EventConstants.TOPIC_START_PROCESS:
			processStarted();
			break;
		case EventConstants.TOPIC_STOP_PROCESS:
			processStopped();
			break;
		case EventConstants.TOPIC_XBEE_INSERTED:
			xbeeInserted((XBeeSlot) event.getProperty(EventConstants.TOPIC_PROPERTY_XBEE_SLOT));
			break;
		case EventConstants.TOPIC_UPDATE_STARTED:
			updateStarted((XBeeSlot) event.getProperty(EventConstants.TOPIC_PROPERTY_XBEE_SLOT));
			break;
		case EventConstants.TOPIC_UPDATE_SUCCESS:
			updateSuccess((XBeeSlot) event.getProperty(EventConstants.TOPIC_PROPERTY_XBEE_SLOT));
			break;
		case EventConstants.TOPIC_APP_UPDATE_SHOW:
			showAppUpdateStatus();
			break;
		case EventConstants.TOPIC_APP_UPDATE_HIDE:
			hideAppUpdateStatus();
			break;
		case EventConstants.TOPIC_APP_UPDATE_PROGRESS:
			changeAppUpdateStatus((String) event.getProperty(EventConstants.TOPIC_PROPERTY_MSG));
			break;
		case EventConstants.TOPIC_SHOW_NOTIFICATION:
			showNotification((NotificationData) event.getProperty(EventConstants.TOPIC_PROPERTY_NOTIFICATION_DATA));
			break;
		case EventConstants.TOPIC_HIDE_NOTIFICATION:
			hideNotification();
			break;
		case EventConstants.TOPIC_RECORD_CSV:
			enableCSVIndicator((Boolean) event.getProperty(EventConstants.TOPIC_PROPERTY_STARTED));
			break;
		case EventConstants.TOPIC_RECORD_SQL:
			enableSQLIndicator((Boolean) event.getProperty(EventConstants.TOPIC_PROPERTY_STARTED));
			break;
		default:
			break;
		}
	}

	// -- Event handlers methods. -----------------------------------

	/**
	 * When the session starts we need to create the programming tasks for each of the
	 * attached boards filling the task history table.
	 */
	private void processStarted() {
		// Start the session timer.
		startTimer();
		// Indicate the programming process is running.
		XBMPAddon.setProcessRunning(true);
		// Reset session stats.
		resetSessionStats();
		// Start the programming session.
		ProgrammingSession session = XBMPAddon.getSession();
		session.startSession();
		XBMPAddon.setSession(session);

		// Create the programming task for each of the attached boards.
		for (XBeeSlot slot : xbeeSlotsManager.getXBeeSlots()) {
			// Empty slots are skipped here; they get a task later through XBEE_INSERTED once a
			// module is inserted.
			if (!slot.isXBeeModuleInserted())
				continue;
			generateProgrammingTask(slot);
		}
	}

	/**
	 * When the session stops, the unfinished programming tasks are stopped and a progress
	 * dialog waits for them to finish. Afterwards, the session data is exported if configured.
	 */
	private void processStopped() {
		// Stop the session timer.
		stopTimer();
		// Indicate the programming process is not running.
		XBMPAddon.setProcessRunning(false);
		// Get the current window.
		Stage window = (Stage) decorationArea.getScene().getWindow();
		// End the programming session.
		ProgrammingSession session = XBMPAddon.getSession();
		// totalTime is in seconds, counted by the timer ticks. averageTime is in milliseconds and
		// is rounded to seconds here; for example, 45499 ms becomes 45.
		session.endSession(totalTime, Math.round(averageTime / 1000.0));
		XBMPAddon.setSession(session);

		boolean waitForFinish = false;
		// Stop the programming tasks that have not finished.
		for (ProgrammingTask task : historyTable.getProgrammingTasksList()) {
			// stopProgramming only requests the stop. The tasks are waited for below through
			// isProgrammingProcessActive.
			if (!task.isTaskFinished()) {
				task.stopProgramming();
				waitForFinish = true;
			}
		}
		// If there is nothing left, we are done!
		if (!waitForFinish) {
			// Only export data if the property is set.
			if (!XBMPAddon.getSession().isSaveDataWhenFinished()) {
				return;
			}
			if (SessionExporter.exportSession(XBMPAddon.getSession(), window, true, true)) {
				SessionExporter.waitToFinish();
			}
			return;
		}

		// Open a progress dialog to display remaining tasks.
		Task<Void> waitTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				for (ProgrammingTask task : historyTable.getProgrammingTasksList()) {
					while (task.isProgrammingProcessActive()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ignored) {
						}
					}
				}
				return null;
			}
		};
		// createTask returns the single waitTask instance. A JavaFX Task can run only once, so
		// this service must be started only once.
		Service<Void> waitService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return waitTask;
			}
		};
		// When all the tasks have finished, export the session data.
		waitService.setOnSucceeded(event -> {
			AppLogger.logDebug("All programming tasks finished!", getClass()); //$NON-NLS-1$
			// Only export data if the property is set.
			if (XBMPAddon.getSession().isSaveDataWhenFinished()) {
				if (SessionExporter.exportSession(XBMPAddon.getSession(), window, true, true)) {
					SessionExporter.waitToFinish();
				}
			}
		});
		// Show the dialog.
		XBMPAddon.createProgressDialog(waitService, window,
				XBMPAddon.getBundle().getString("wait_for_tasks.title"), //$NON-NLS-1$
				XBMPAddon.getBundle().getString("wait_for_tasks.description")); //$NON-NLS-1$
		// Start the waiting service.
		waitService.start();
		AppLogger.logDebug("Waiting for all programming tasks to finish...", getClass()); //$NON-NLS-1$
	}

	/**
	 * When an XBee slot detects the insertion of a board while the programming process is
	 * running, a new programming task must be generated.
	 * 
	 * @param slot The slot where the board was inserted.
	 */
	private void xbeeInserted(XBeeSlot slot) {
		// Outside a running session, insertions are ignored. processStarted creates tasks for
		// modules that are already present when a session starts.
		if (!XBMPAddon.isProcessRunning())
			return;
		generateProgrammingTask(slot);
	}

	/**
	 * When an XBee slot starts updating the module, store the start time in a table
	 * associated with the slot.
	 * 
	 * @param slot The slot where the module is being updated.
	 */
	private void updateStarted(XBeeSlot slot) {
		// Keyed by the slot's string form. A new start on the same slot overwrites the previous
		// start time.
		averageTimes.put(slot.toString(), System.currentTimeMillis());
	}

	/**
	 * When an XBee slot finishes the programming of a module, increment the programmed modules
	 * count and recalculate the average time/module.
	 * 
	 * @param slot The slot where the module was just programmed.
	 */
	private void updateSuccess(XBeeSlot slot) {
		// The average below is a running mean in milliseconds: (averageTime * (total - 1) +
		// elapsed) / total. For example, a 40000 ms mean over 2 modules and a third module taking
		// 55000 ms gives (80000 + 55000) / 3 = 45000. Integer division truncates. The elapsed time
		// needs the start time stored by updateStarted under the same slot string; without it,
		// unboxing the missing value throws NullPointerException.
		int total = XBMPAddon.getNumberOfModulesProgrammed();
		total++;
		// Update the total amount of modules programmed.
		XBMPAddon.setNumberOfModulesProgrammed(total);
		if (total == 1)
			modulesProgrammedLabel.setText(XBMPAddon.getBundle().getString("totals.module_programmed")); //$NON-NLS-1$
		else
			modulesProgrammedLabel
					.setText(MessageFormat.format(
							XBMPAddon.getBundle().getString("totals.modules_programmed"), //$NON-NLS-1$
							total));
		// Calculate the new average time for programming a module.
		averageTime = ((averageTime * (total - 1))
				+ (System.currentTimeMillis() - averageTimes.get(slot.toString()))) / total;
		// Only modules that needed no retries feed the windowed average used for progress
		// estimates, so retried modules never inflate it.
		if (!slot.retriesNeeded())
			calculateAverageTimeWithoutRetries(
					System.currentTimeMillis() - averageTimes.get(slot.toString()));
		// Milliseconds are rounded to whole seconds for display; for example, 45500 ms becomes 46.
		timePerModuleLabel
				.setText(MessageFormat.format(XBMPAddon.getBundle().getString("totals.time_per_module"), //$NON-NLS-1$
						TimeUtils.formatTime(Math.round(averageTime / 1000.0), false)));
	}

	/**
	 * Calculates the average time to update a single module without retries and considering
	 * only the last {@link #AVERAGE_TIME_TASKS} programmed modules. If {@code USE_AVERAGE_PROGRESS_TIME}
	 * is {@code true} and there is an average time calculated, the programming tasks will
	 * display the progress bar based in this average time.
	 *
	 * @param timeToAdd The time of the last programmed module without retries.
	 *
	 * @see #averageTimesList
	 * @see #averageTimeWithoutRetries
	 */
	private void calculateAverageTimeWithoutRetries(long timeToAdd) {
		// Synchronized on the list so additions and the summing loop see a consistent set of
		// samples. The average stays at its previous value (0 after resetSessionStats) until the
		// list reports AVERAGE_TIME_TASKS samples. For example, 30000, 32000, 31000, 29000 and
		// 33000 ms give 155000 / 5 = 31000 ms. The loop variable named averageTime hides the field
		// of the same name.
		synchronized (averageTimesList) {
			long totalAverageTime = 0;
			// Add the time to consider in the calculation.
			averageTimesList.addElement(timeToAdd);
			// Check if there are enough tasks to get the average of AVERAGE_TIME_TASKS modules.
			if (averageTimesList.getSize() < AVERAGE_TIME_TASKS)
				return;

			// Calculate the total time for the last AVERAGE_TIME_TASKS not needing retries.
			for (Long averageTime : averageTimesList.getElements())
				totalAverageTime += averageTime;

			// Calculate the average time.
			averageTimeWithoutRetries = totalAverageTime / averageTimesList.getSize();
		}
	}

	/**
	 * When a new profile is loaded, parse the contents of the profile, store it in the session
	 * and update the start button.
	 * 
	 * @param file The selected profile.
	 */
	private void profileSelected(File file) {
		if (file == null)
			return;

		// Delete existing unzipped files.
		FileUtils.delete(XBMPAddon.PROFILE_TEMP_DIR);

		// Parse the given profile.
		XBeeProfile profile = null;
		try {
			profile = ZIPProfileParser.parseProfile(file.getPath(), XBMPAddon.PROFILE_TEMP_DIR);
		} catch (ParsingException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			XBMPAddon.openError(XBMPAddon.getBundle().getString("error.loading_profile"), //$NON-NLS-1$
					e.getMessage());
			return;
		}
		// Create a new programming session with the profile data.
		ProgrammingSession session = null;
		try {
			session = new ProgrammingSession(profile);
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			XBMPAddon.openError(
					XBMPAddon.getBundle().getString("error.loading_profile_firmware"), //$NON-NLS-1$
					e.getMessage());
			return;
		}
		// Both versions are parsed as hexadecimal. For example, a hardware version "0x4A" is
		// lower-cased and stripped to "4a", which is 74, and a firmware version "1008" is 4104,
		// below the minimum 0x1009 = 4105, while "100A" (4106) passes. All three conditions must
		// hold to reject the profile. A version that is not valid hex throws
		// NumberFormatException, which skips the check and accepts the profile.
		try {
			// Verify the minimum firmware version of CAT 1 LTE on Verizon profiles.
			int hardwareVersion = Integer.parseInt(
					session.getXBeeFirmware().getHardwareVersion().toLowerCase().replace("0x", ""),
					16);
			int firmwareVersion = Integer
					.parseInt(session.getXBeeFirmware().getFirmwareVersion(), 16);
			int minimumFirmwareVersion = Integer.parseInt("1009", 16);
			HardwareVersionEnum hardwareVersionEnum = HardwareVersionEnum.get(hardwareVersion);
			if (hardwareVersionEnum == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON && firmwareVersion < minimumFirmwareVersion && profile.hasCellularModemFirmware()) {
				// Profiles with cellular modem firmware require at least this firmware version.
				String errorMessage = MessageFormat.format(
						XBMPAddon.getBundle()
						.getString("error.profile_cell_invalid"), //$NON-NLS-1$
						session.getXBeeFirmware().getFirmwareVersion());

				AppLogger.logError(errorMessage, this.getClass());
				XBMPAddon.openError(XBMPAddon.getBundle().getString("error.profile_cell_invalid_title"), //$NON-NLS-1$
						errorMessage);
				return;
			}
		} catch (NumberFormatException ignored) {
		}

		// Set the session to the application.
		XBMPAddon.setSession(session);

		// Update the labels given the profile.
		eventBroker.send(EventConstants.TOPIC_PROFILE_LOADED, null);
		profileInfoButton.setDisable(false);
		profileNameLabel.setText(file.getName());
		profileDescriptionLabel.setText(profile.getDescription());

		// Enable the start button.
		startButton.setDisable(false);

		// Show the profile labels.
		profileInfoBox.setVisible(true);
	}

	/**
	 * Creates the controllers for the FXML files that define the XBee slots views, and adds
	 * them to the boards area.
	 */
	private void createXBeeSlotViews() {
		// Get all the current boards from the manager.
		xbeeSlotsManager = eclipseContext.get(XBeeSlotsManager.class);

		// Add the boards to the GUI.
		List<XBeeBoard> boards = xbeeSlotsManager.getXBeeBoards();
		for (XBeeBoard board : boards)
			addBoard(board);
	}

	/**
	 * Creates a programming task for the given XBee slot and adds it to the history table.
	 *
	 * @param slot The slot to create the programming task.
	 */
	private void generateProgrammingTask(XBeeSlot slot) {
		if (slot == null)
			return;
		// Only one active task is allowed per slot, matched by the slot's string form. Finished
		// tasks for the same slot do not block a new one.
		for (ProgrammingTask task : historyTable.getProgrammingTasksList()) {
			if (task.isProgrammingProcessActive() && task.getXBeeSlot().toString().equals(slot.toString())) {
				String message = MessageFormat.format(XBMPAddon.getBundle().getString("error.task_exists_description"), slot.toString());
				XBMPAddon.openNonBlockingError(XBMPAddon.getBundle().getString("error.task_exists_title"), message);
				AppLogger.logError(message);
				return;
			}
		}
		// Create the programming task associated to the slot!
		ProgrammingTask progTask = new ProgrammingTask(taskIndex, slot, eclipseContext);
		// Set the average progress time if set.
		if (USE_AVERAGE_PROGRESS_TIME && averageTimeWithoutRetries > 0)
			progTask.setAverageProgressTime(averageTimeWithoutRetries);
		progTask.startProgramming();
		// Add the new task to the history table.
		historyTable.addProgrammingTask(progTask);
		// Increment the task index.
		taskIndex++;
	}

	/**
	 * Starts the timer.
	 */
	private void startTimer() {
		// Daemon timer, so it never keeps the JVM alive. The first tick comes after 1000 ms and
		// then every 1000 ms. Each tick updates totalTime and the label on the FX thread, so
		// totalTime counts whole seconds. Every start creates a new Timer, and stopTimer cancels
		// only the latest one.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						totalTime++;
						totalTimeLabel.setText(TimeUtils.formatTime(totalTime, true));
					}
				});
			}
		}, 1000, 1000);
	}

	/**
	 * Stops the timer.
	 */
	private void stopTimer() {
		// STOP_PROCESS can arrive before any timer was started.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Resets the value of the stats labels, and the counts/times.
	 */
	private void resetSessionStats() {
		// Called from initialize and from every session start.
		AppLogger.logDebug("Reset session statistics.", getClass());
		// Reset the modules programmed counter and time.
		XBMPAddon.setNumberOfModulesProgrammed(0);
		// Zero is formatted with the plural message.
		modulesProgrammedLabel.setText(MessageFormat
				.format(XBMPAddon.getBundle().getString("totals.modules_programmed"), 0)); //$NON-NLS-1$
		timePerModuleLabel.setText(MessageFormat
				.format(XBMPAddon.getBundle().getString("totals.time_per_module"), "00:00")); //$NON-NLS-1$ //$NON-NLS-2$
		totalTime = 0;
		averageTime = 0;
		averageTimeWithoutRetries = 0;
		averageTimesList.clearList();

		// Reset the total timer.
		totalTimeLabel.setText("00:00:00"); //$NON-NLS-1$

		// Initialize task index.
		taskIndex = 1;

		// Clear the completed tasks of the history table.
		historyTable.clearCompletedTasks(true);
	}

	/**
	 * Parses the command line arguments and executes the configuration needed based on these
	 * values.
	 */
	private void parseCommandLineArgs() {
		// A value is taken only when splitting on "=" gives exactly two parts. "-testMode" alone
		// keeps the default loops, "-testMode=abc" ignores the value, and a -profile path that
		// itself contains "=" is ignored. Matching uses startsWith, so any argument beginning with
		// these prefixes matches.
		final String[] args = org.eclipse.core.runtime.Platform.getApplicationArgs();
		for (String arg : args) {
			if (arg.startsWith(XBMPAddon.ARG_TEST_MODE)) {
				XBMPAddon.setTestMode(true);
				cancelTestButton.setVisible(true);

				// Check if the parameter defining the number of loops
				// has been set. If so, parse and set it.
				String[] args2 = arg.split("="); //$NON-NLS-1$
				if (args2.length == 2) {
					try {
						XBMPAddon.setTestLoops(Integer.parseInt(args2[1]));
					} catch (NumberFormatException ignored) {
					}
				}

				// Start the process after a short delay by simulating a click on the start button.
				new Timer(true).schedule(new TimerTask() {
					@Override
					public void run() {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								javafx.event.Event.fireEvent(startButton,
										new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
												MouseButton.PRIMARY, 1, false, false, false, false,
												true, false, false, false, false, false, null));
							}
						});
					}
				}, 2000);
			} else if (arg.startsWith(XBMPAddon.ARG_PROFILE)) {
				String[] split = arg.split("=");
				if (split.length == 2) {
					File f = new File(split[1]);
					HashMap<String, File> dataMap = new HashMap<>();
					dataMap.put(EventConstants.TOPIC_PROPERTY_FILE, f);
					// send is synchronous, so the profile is parsed before the loop continues.
					eventBroker.send(EventConstants.TOPIC_PROFILE_SELECTED,
							dataMap);
				}
			} else if (arg.startsWith(XBMPAddon.ARG_SKIP_DRIVERS_CHECK)) {
				skipDriversCheck = true;
			} else if (arg.startsWith(XBMPAddon.ARG_DISABLE_CLEAN_SHUTDOWN)) {
				XBMPAddon.enableCleanShutdown(false);
			}
		}
	}

	/**
	 * Raised when a new board is detected. This method adds it to the list and shows a
	 * notification indicating that a new board is detected.
	 *
	 * @param board The new board detected.
	 */
	private void boardAttached(XBeeBoard board) {
		// Add the board to the boards area.
		addBoard(board);
		// Show a notification to inform the user about the newly attached board.
		showNotification(new NotificationData(
				MessageFormat.format(
						XBMPAddon.getBundle().getString("info.board_attached_message"), //$NON-NLS-1$
						board.getBoardPrefixID()),
				ImagesBundle.getImage(ImagesBundle.BOARD_ATTACHED), true, true, null));
	}

	/**
	 * Raised when an existing board is removed. This method removes the board from the GUI and
	 * shows a notification indicating that the board was detached.
	 *
	 * @param board The new board detached.
	 */
	private void boardDetached(XBeeBoard board) {
		// Remove the board to the boards area.
		removeBoard(board);
		// Show a notification to inform the user about the board that has been removed.
		showNotification(new NotificationData(
				MessageFormat.format(
						XBMPAddon.getBundle().getString("info.board_detached_message"), //$NON-NLS-1$
						board.getBoardPrefixID()),
				ImagesBundle.getImage(ImagesBundle.BOARD_DETACHED), true, true, null));
	}

	/**
	 * Adds the board panel to the GUI.
	 *
	 * @param board The board to be shown in the GUI.
	 */
	private void addBoard(XBeeBoard board) {
		if (boardsBox.getChildren().size() == 0)
			noBoardsBox.setVisible(false);

		FXMLLoader loader;
		XBeeBoardController xbeeBoardController = null;
		try {
			// Load FXML file for each XBee board.
			loader = new FXMLLoader(getClass().getResource(FXML_XBEE_BOARD));
			loader.setResources(XBMPAddon.getBundle());
			TitledPane boardLayout = loader.load();
			// Add the Tab pane containing the XBee board into the vertical box.
			boardsBox.getChildren().add(boardLayout);

			// Expand first pane.
			if (boardsBox.getChildren().size() == 1)
				boardLayout.setExpanded(true);
			else
				boardLayout.setExpanded(false);

			// Get controller.
			xbeeBoardController = loader.getController();
			// Provide an XBee board reference to the controller.
			xbeeBoardController.setXBeeBoard(board, eclipseContext);

			// Store the boards to be able to remove them later.
			xbeeBoardControls.put(board.getBoardPrefixID(), boardLayout);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}

		// A board attached while a session runs gets tasks right away for modules already
		// inserted. The controller is null when its FXML could not be loaded, and then the board
		// is skipped.
		if (XBMPAddon.isProcessRunning() && xbeeBoardController != null) {
			List<XBeeSlot> socketsList = xbeeBoardController.getXBeeSlotsList();
			for (XBeeSlot slot : socketsList) {
				if (slot.isXBeeModuleInserted())
					generateProgrammingTask(slot);
			}
		}
	}

	/**
	 * Removes the board panel from the GUI.
	 * 
	 * @param board The board to be removed from the GUI.
	 */
	private void removeBoard(XBeeBoard board) {
		// A board that was never added, or was already removed, is ignored.
		if (xbeeBoardControls.get(board.getBoardPrefixID()) == null) // not found...
			return;
		boardsBox.getChildren().remove(xbeeBoardControls.get(board.getBoardPrefixID()));
		xbeeBoardControls.remove(board.getBoardPrefixID());
		if (boardsBox.getChildren().size() == 0)
			noBoardsBox.setVisible(true);
	}

	/**
	 * Starts the services needed by the application.
	 */
	private void startServices() {
		// Create and start the service that refreshes the hardware.
		refreshHardwareService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new HardwareRefreshTask(eclipseContext);
			}
		};
		refreshHardwareService.start();
		AppLogger.logDebug("Refresh hardware service started.", getClass()); //$NON-NLS-1$

		// Start the Update Site service.
		UpdateActivator.init(eclipseContext);
	}

	/**
	 * Stops all the services previously started with {@link #startServices()}.
	 */
	private void stopServices() {
		// Stop the refresh service.
		refreshHardwareService.cancel();
		AppLogger.logDebug("Refresh hardware service stopped.", getClass()); //$NON-NLS-1$

		// Delete existing unzipped files.
		FileUtils.delete(XBMPAddon.PROFILE_TEMP_DIR);
	}

	// -- Toolbar push buttons icons. -------------------------------

	/**
	 * Handles the event on mouse entered for the buttons in the toolbar.
	 *
	 * @param event The {@code MouseEvent} that fired this method.
	 */
	@FXML
	private void handleMouseEnteredToolbar(MouseEvent event) {
		Button button = (Button) event.getTarget();
		Image newIcon = null;

		ImageView iconHolder = getButtonImageHolder(button);
		if (iconHolder == null)
			return;
		// The icon depends on the running state, so it must match the icons set by
		// configureStartButton.
		if (button == startButton) {
			if (!XBMPAddon.isProcessRunning())
				newIcon = new Image(ImagesBundle.TOOLBAR_START_HOVER);
			else
				newIcon = new Image(ImagesBundle.TOOLBAR_FINISH_HOVER);
		} else if (button == loadProfileButton) {
			newIcon = new Image(ImagesBundle.TOOLBAR_LOAD_PROFILE_HOVER);
		} else if (button == preferencesButton) {
			newIcon = new Image(ImagesBundle.TOOLBAR_PREFERENCES_HOVER);
		} else if (button == feedbackButton) {
			newIcon = new Image(ImagesBundle.TOOLBAR_FEEDBACK_HOVER);
		} else if (button == profileInfoButton) {
			newIcon = new Image(ImagesBundle.TOOLBAR_LOAD_PROFILE_HOVER);
		}

		if (newIcon == null)
			return;

		iconHolder.setImage(newIcon);
	}

	/**
	 * Handles the event on mouse exited for the buttons in the toolbar.
	 *
	 * @param event The {@code MouseEvent} that fired this method.
	 */
	@FXML
	private void handleMouseExitedToolbar(MouseEvent event) {
		Button button = (Button) event.getTarget();
		Image newIcon = null;

		ImageView iconHolder = getButtonImageHolder(button);
		if (iconHolder == null)
			return;
		if (button == startButton) {
			if (!XBMPAddon.isProcessRunning())
				newIcon = new Image(ImagesBundle.TOOLBAR_START);
			else
				newIcon = new Image(ImagesBundle.TOOLBAR_FINISH);
		} else if (button == loadProfileButton) {
			newIcon = new Image(ImagesBundle.TOOLBAR_LOAD_PROFILE);
		} else if (button == preferencesButton) {
			newIcon = new Image(ImagesBundle.TOOLBAR_PREFERENCES);
		} else if (button == feedbackButton) {
			newIcon = new Image(ImagesBundle.TOOLBAR_FEEDBACK);
		} else if (button == profileInfoButton) {
			newIcon = new Image(ImagesBundle.TOOLBAR_LOAD_PROFILE);
		}

		if (newIcon == null)
			return;

		iconHolder.setImage(newIcon);
	}

	/**
	 * Returns the first ImageView among the button's children, or null when there is none, in
	 * which case callers leave the icon as it is.
	 */
	private ImageView getButtonImageHolder(Button button) {
		for (Node node : button.getChildrenUnmodifiable()) {
			if (node instanceof ImageView)
				return (ImageView) node;
		}
		return null;
	}

	// -- Toolbar push buttons commands. ----------------------------

	/**
	 * Handles the command for opening the global preferences dialog. This command corresponds
	 * to the preferences button.
	 */
	@FXML
	private void handleOpenPreferences() {
		// Execute the preferences command.
		ParameterizedCommand command = commandService.createCommand(COMMAND_PREFERENCES, null);
		handlerService.executeHandler(command);
	}

	/**
	 * Handles the command for opening the feedback dialog. This command corresponds to the
	 * feedback button.
	 */
	@FXML
	private void handleOpenFeedback() {
		// Execute the feedback command.
		ParameterizedCommand command = commandService.createCommand(COMMAND_FEEDBACK, null);
		handlerService.executeHandler(command);
	}

	// -- Start/stop button helper. ---------------------------------

	/**
	 * Configures the start/stop button according to the application running status.
	 *
	 * <p>
	 * When the user presses the button, its icon is replaced by the non-hover one while the
	 * mouse is still over the button. This method can fake the mouse entered event so that the
	 * hover icon is shown again.
	 * </p>
	 *
	 * @param started Whether the application is started or not.
	 * @param fakeEnter Whether the mouse entered event must be faked or not.
	 * @param event The {@code MouseEvent} that initially fired this method.
	 *
	 * @see #handleMouseEnteredToolbar(MouseEvent)
	 */
	private void configureStartButton(boolean started, boolean fakeEnter, MouseEvent event) {
		ImageView iconHolder = getButtonImageHolder(startButton);

		if (started) {
			startButton.setText(XBMPAddon.getBundle().getString("toolbar.finish")); //$NON-NLS-1$
			startSessionTooltip.setText(XBMPAddon.getBundle().getString("tooltip.stop_session")); //$NON-NLS-1$
			// Removing before adding keeps exactly one of the two start-button style classes on
			// the button.
			startButton.getStyleClass().remove(STYLE_APP_STOPPED);
			startButton.getStyleClass().add(STYLE_APP_RUNNING);
			if (iconHolder != null)
				iconHolder.setImage(new Image(ImagesBundle.TOOLBAR_FINISH));
		} else {
			startButton.setText(XBMPAddon.getBundle().getString("toolbar.start")); //$NON-NLS-1$
			startSessionTooltip.setText(XBMPAddon.getBundle().getString("tooltip.start_session")); //$NON-NLS-1$
			startButton.getStyleClass().remove(STYLE_APP_RUNNING);
			startButton.getStyleClass().add(STYLE_APP_STOPPED);
			if (iconHolder != null)
				iconHolder.setImage(new Image(ImagesBundle.TOOLBAR_START));
		}

		// The fake entered event copies the position and button state of the original click.
		if (!fakeEnter)
			return;

		// Fake the mouse entered event.
		javafx.event.Event.fireEvent(startButton,
				new MouseEvent(MouseEvent.MOUSE_ENTERED, event.getSceneX(), event.getSceneY(),
						event.getScreenX(), event.getScreenY(), event.getButton(),
						event.getClickCount(), event.isShiftDown(), event.isControlDown(),
						event.isAltDown(), event.isMetaDown(), event.isPrimaryButtonDown(),
						event.isMiddleButtonDown(), event.isSecondaryButtonDown(),
						event.isSynthesized(), event.isPopupTrigger(), event.isStillSincePress(),
						event.getPickResult()));
	}

	/**
	 * Sets the session status to finished or running.
	 *
	 * @param finished {@code true} if the session is finished, {@code false} otherwise.
	 */
	private void setSessionStatus(boolean finished) {
		if (finished) {
			sessionStatusLabel.setText(XBMPAddon.getBundle().getString("session.status.finished")); //$NON-NLS-1$
			sessionStatusImageView.setImage(
					new Image(ImagesBundle.SESSION_STATUS_FINISHED));
		} else {
			sessionStatusLabel.setText(XBMPAddon.getBundle().getString("session.status.running")); //$NON-NLS-1$
			sessionStatusImageView.setImage(
					new Image(ImagesBundle.SESSION_STATUS_RUNNING));
		}
	}

	// -- Notifications and update status helpers. ------------------

	/**
	 * Initializes the notification system.
	 */
	private void initializeNotificationPane() {
		// Wraps the existing center node, so it must run after FXML injection and only once.
		notificationPane = new NotificationPane(decorationArea.getCenter());
		decorationArea.setCenter(notificationPane);
		notificationPane.setShowFromTop(false);
		notificationImageView = new ImageView();
		notificationImageView.setPreserveRatio(true);
		notificationPane.setGraphic(notificationImageView);

		// Each hide shows exactly one queued notification, so the queue drains one entry per hide.
		notificationPane.setOnHidden(new javafx.event.EventHandler<javafx.event.Event>() {
			@Override
			public void handle(javafx.event.Event event) {
				// If there are stored notifications in the queue, show the next one.
				if (!notificationList.isEmpty())
					showNotification(notificationList.remove(0));
			}
		});
	}

	/**
	 * Shows the notification described by the given data.
	 *
	 * @param data The notification to show.
	 */
	private void showNotification(NotificationData data) {
		// Only one notification is shown at a time. Others wait in notificationList and are shown
		// in arrival order by the onHidden handler.
		decorationArea.requestFocus();
		if (notificationPane.isShowing()) {
			notificationList.add(data);
			return;
		}

		final String text = data.getText();
		Image image = data.getImage();
		final boolean autoHide = data.isAutoHidden();
		boolean showCloseButton = data.isCloseVisible();
		List actions = data.getActions();

		// A null text is shown as an empty message.
		notificationPane.setText(text == null ? "" : text); //$NON-NLS-1$
		notificationImageView.setImage(image);
		if (image != null)
			notificationImageView.setFitWidth(image.getWidth());
		notificationPane.getActions().clear();
		if (actions != null)
			notificationPane.getActions().addAll(actions);
		notificationPane.setCloseButtonVisible(showCloseButton);
		// Shown at once, so a notification that comes next finds the pane showing and waits.
		notificationPane.show();
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (autoHide) {
					// Start a thread to hide the notification after the timeout.
					new Thread() {
						@Override
						public void run() {
							try {
								// Auto-hidden notifications disappear after NOTIFICATION_TIMEOUT
								// milliseconds.
								Thread.sleep(NOTIFICATION_TIMEOUT);
							} catch (InterruptedException ignored) {
							}
							Platform.runLater(notificationPane::hide);
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Hides the notification currently being shown.
	 */
	private void hideNotification() {
		if (notificationPane != null && notificationPane.isShowing())
			notificationPane.hide();
	}

	/**
	 * Raised when the user clicks on the status bar update indicator. This opens the update
	 * manager dialog.
	 */
	@FXML
	private void handleOpenUpdateDialog() {
		UpdateManager.openProgressDialog();
	}

	/**
	 * Shows the application update indicator in the status bar.
	 */
	private void showAppUpdateStatus() {
		updateBox.setVisible(true);
	}

	/**
	 * Hides the application update indicator in the status bar.
	 */
	private void hideAppUpdateStatus() {
		updateBox.setVisible(false);
	}

	/**
	 * Changes the text of the application update indicator in the status bar.
	 * 
	 * @param msg The new message to show in the status bar.
	 */
	private void changeAppUpdateStatus(String msg) {
		updateStatusLabel.setText(msg);
	}

	/**
	 * Starts the CSV and SQL recorders.
	 *
	 * @return {@code true} if a previous CSV session file existed, {@code false} otherwise.
	 */
	private boolean startRecorders() {
		// The previous session file must be checked before the new CSV recorder starts. The return
		// value is true whenever that file existed, whether or not the user exported it, because a
		// dialog was shown either way.
		boolean saveFinished = savePreviousSession();
		csvRecorder = new CSVRecorder(eclipseContext);
		csvRecorder.startRecording();
		// The SQL recorder is created only when database recording is enabled. Otherwise,
		// sqlRecorder keeps whatever instance it held before.
		if (RecordingPreferencesManager.isDatabaseRecordEnabled()) {
			sqlRecorder = new MySQLRecorder(eclipseContext);
			sqlRecorder.startRecording();
		}
		return saveFinished;
	}

	private boolean savePreviousSession() {
		if (!CSVRecorder.CSV_SESSION_FILE.exists())
			return false;
		// Check if the user wants to save the previous session.
		if (XBMPAddon.openQuestion(XBMPAddon.getBundle()
				.getString("question.save_previous_session_title"), //$NON-NLS-1$
				XBMPAddon.getBundle().getString("question.save_previous_session_message"))) { //$NON-NLS-1$
			// If the file cannot be parsed into a session, nothing is exported.
			ProgrammingSession session = SessionParser.parseSession(CSVRecorder.CSV_SESSION_FILE);
			if (session != null && SessionExporter
					.exportSession(session, (Stage) decorationArea.getScene().getWindow(), true,
							false)) {
				SessionExporter.waitToFinish();
			}
		}
		return true;
	}

	/**
	 * Enables/disables the CSV indicator in the status bar.
	 * 
	 * @param enabled {@code true} to enable the indicator, {@code false} to disable it.
	 */
	private void enableCSVIndicator(boolean enabled) {
		if (enabled) {
			csvRecordStatusImageView.setDisable(false);
			csvRecordStatusImageView.setImage(
					ImagesBundle.getImage(ImagesBundle.RECORD_CSV_STATUS_ON));
		} else {
			csvRecordStatusImageView.setDisable(true);
			csvRecordStatusImageView.setImage(
					ImagesBundle.getImage(ImagesBundle.RECORD_CSV_STATUS_OFF));
		}
	}

	/**
	 * Enables/disables the SQL indicator in the status bar.
	 * 
	 * @param enabled {@code true} to enable the indicator, {@code false} to disable it.
	 */
	private void enableSQLIndicator(boolean enabled) {
		if (enabled) {
			sqlRecordStatusImageView.setDisable(false);
			sqlRecordStatusImageView.setImage(
					ImagesBundle.getImage(ImagesBundle.RECORD_SQL_STATUS_ON));
		} else {
			sqlRecordStatusImageView.setDisable(true);
			sqlRecordStatusImageView.setImage(
					ImagesBundle.getImage(ImagesBundle.RECORD_SQL_STATUS_OFF));
		}
	}

	/**
	 * Reads the hardware version of the modem from within the session and checks whether the
	 * modem requires the Modem USB drivers.
	 *
	 * @param session The current programming session.
	 *
	 * @return {@code true} if the profile has cellular modem firmware for a hardware that
	 *         requires the Modem USB drivers, {@code false} otherwise.
	 */
	private boolean requiresModemUsbDrivers(ProgrammingSession session) {
		// If it does not have cellular modem firmware, return false.
		if (!session.getXBeeProfile().hasCellularModemFirmware())
			return false;
		// Read XBee hardware version.
		String hvString = session.getXBeeFirmware().getHardwareVersion().replace("0x", "").replace(
				"0X", "");
		int hvInt = Integer.parseInt(hvString, 16);
		HardwareVersionEnum hv = HardwareVersionEnum.get(hvInt);

		// Only these four hardware versions require the Modem USB drivers.
		switch (hv) {
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_3_LTE_M_ATT:
		case CELLULAR_3_CAT1_LTE_VERIZON:
		case CELLULAR_3_LTE_M_TELIT:
			// These modems require Modem USB drivers.
			return true;
		default:
			return false;
		}
	}

	/**
	 * Checks whether this dialog must be shown and displays it if required.
	 * 
	 * @return {@code true} if the user wants to continue with the flashing process, {@code false} otherwise.
	 */
	private boolean showModemUsbDriversWarning() {
		// When the warning is disabled in preferences, this returns true without asking.
		if (GeneralPreferencesManager.showModemUsbDriversWarning()) {
			// This dialog contains a link which must open the 'Install USB drivers for Cellular
			// modems' documentation, so we need to use a 'HyperlinkText'.
			HyperlinkText message = new HyperlinkText(
					XBMPAddon.getBundle().getString("info.modem_usb_drivers_description")); //$NON-NLS-1$
			// Handle url click.
			message.setOnLinkClicked(event -> {
				try {
					Desktop.getDesktop()
							.browse(new URI(
									"https://docs.example/usb-drivers-cell-modems.htm")); //$NON-NLS-1$
				} catch (IOException | URISyntaxException e) {
					AppLogger.logError(e.getMessage(), e, XBMPAddon.class);
					XBMPAddon.openError(
							XBMPAddon.getBundle().getString("error.opening_doc_title"), //$NON-NLS-1$
							MessageFormat.format(
									XBMPAddon.getBundle()
											.getString("error.opening_doc"), //$NON-NLS-1$
									"https://docs.example/usb-drivers-cell-modems.htm")); //$NON-NLS-1$
				}
			});
			ButtonType okButton = new ButtonType(XBMPAddon.getBundle().getString("general.continue"));
			ButtonType noButton = new ButtonType(XBMPAddon.getBundle().getString("general.cancel"));

			Optional<ButtonType> result = XBMPAddon.openDontShowAgainDialog(
					XBMPAddon.getBundle().getString("info.modem_usb_drivers_title"), //$NON-NLS-1$
					message,
					Alert.AlertType.WARNING,
					"dialog-500", //$NON-NLS-1$
					b -> GeneralPreferencesManager.setShowModemUsbDriversWarning(!b),
					okButton,
					noButton);
			// Closing the dialog without choosing, or choosing cancel, stops the start.
			if (!result.isPresent() || !result.get().equals(okButton))
				return false;
		}
		return true;
	}
}
