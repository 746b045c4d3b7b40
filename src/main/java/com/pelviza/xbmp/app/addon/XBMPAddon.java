package com.pelviza.xbmp.app.addon;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.efx.uicomponents.utils.VersionUtils;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xbmp.app.EventConstants;
import com.pelviza.xbmp.app.models.CloseAppResult;
import com.pelviza.xbmp.app.models.ProgrammingSession;
import com.pelviza.xbmp.app.utils.ImagesBundle;
import com.pelviza.xbmp.app.utils.SessionExporter;
import com.pelviza.xbmp.app.view.CloseAppDialogController;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IDialogListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.controlsfx.dialog.ProgressDialog;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.WindowImpl;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Main XBMP application add-on class.
 */
@SuppressWarnings("restriction")
public class XBMPAddon {

    // Variables.
    @Inject private static IEclipseContext eclipseContext;
    @Inject private static ECommandService commandService;
    @Inject private static EHandlerService handlerService;

    private static Window window;
    private static ResourceBundle bundle;
    private static ResourceBundle bundleVersion;
    private static EFXPreferenceStore preferenceStore;

    private static IEventBroker xbmpEventBroker;

    // Session properties keys.
    public static final String PROPERTY_SESSION = "SESSION";
    public static final String PROPERTY_IS_RUNNING = "IS_RUNNING";
    public static final String PROPERTY_MODULES_PROGRAMMED = "MODULES_PROGRAMMED";
    public static final String PROPERTY_TEST_MODE = "TEST_MODE";
    public static final String PROPERTY_TEST_LOOPS = "TEST_LOOPS";

    // Application command line arguments.
    public static final String ARG_TEST_MODE = "-testMode";
    public static final String ARG_PROFILE = "-profile";
    public static final String ARG_SKIP_DRIVERS_CHECK = "-skipDriversCheck";
    public static final String ARG_DISABLE_CLEAN_SHUTDOWN = "-disableCleanShutdown";

    private static final String BUNDLE = "bundles.localization";
    private static final String BUNDLE_VERSION = "bundles.version";

    private static Alert errorAlert;

    // Plug-in IDs.
    public final static String PLUGIN_ID = "com.pelviza.xbmp.app";
    /**
     * For example, "platform:/plugin/com.pelviza.xbmp.app".
     */
    public static final String CONTRIBUTOR_URI = String.format("platform:/plugin/%s", PLUGIN_ID);

    // Configuration filenames.
    public static final File PROFILE_TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), "xbmp/profile_" + XBeeProfile.DATE_SUFFIX);

    // Style sheet.
    public static final String DEFAULT_STYLESHEET = "css/default.css";

    // FXML files.
    private static final String FXML_CLOSE_DIALOG_LAYOUT = "/com/pelviza/xbmp/app/view/CloseAppDialogLayout.fxml";

    // Commands IDs.
    private static final String COMMAND_CHANGE_LOG = "com.pelviza.xbmp.app.commands.changeLog";

    // OS names.
    private static final String PROPERTY_OS_NAME = "os.name";             //$NON-NLS-1$
    private static final String PLATFORM_WINDOWS = "WINDOWS";             //$NON-NLS-1$

    public static final String FILE_VERSION = "version.txt";

    public static final String DETAILS_SEPARATOR = "###";

    private static boolean isCleanShutdownEnabled = true;

    /**
     * Initializes the add-on class.
     *
     * @param eventBroker the Xbmp event broker.
     * @param modelService the model service.
     * @param application the application.
     */
    @PostConstruct
    public void init(IEventBroker eventBroker, EModelService modelService, MApplication application) {
        xbmpEventBroker = eventBroker;
        // When shutdown starts, remove the recent profiles menu from the model. It is also removed
        // in the close handler below. A second removal finds nothing and does nothing.
        eventBroker.subscribe("org/eclipse/e4/ui/LifeCycle/appShutdownStarted", new EventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event) {
                removeRecentProfilesMenu(modelService, application);
            }
        });
       //Support the close of the application.
        eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/*", new EventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(org.osgi.service.event.Event event) {
                // This subscription fires for widget changes of every UI element. Only windows are
                // handled here.
                Object changedObject = event.getProperty("ChangedElement"); //$NON-NLS-1$
                if(!(changedObject instanceof WindowImpl))
                    return;
               MWindow window = (MWindow) changedObject;
               WWindow<Stage> widget = (WWindow<Stage>) window.getWidget();
               // The widget event also fires when the widget is cleared; there is no stage then.
               if(widget == null) {
                   return;
               }
               // Every dialog in this class uses this window as its owner. Before the first window
               // event it is null and dialogs open without an owner.
               XBMPAddon.window = widget.getWidget().getScene().getWindow();
               // Installed again each time the window's widget is set, replacing the previous
               // handler in the window context.
               window.getContext().set(IWindowCloseHandler.class, new IWindowCloseHandler() {
                   public boolean close(MWindow window) {
                       boolean canCloseApplication = canCloseApplication();
                       if(canCloseApplication) {
                           // send is synchronous, so services have been told to stop before close
                           // returns true. When closing is refused, nothing is sent and the menu
                           // stays.
                           eventBroker.send(EventConstants.TOPIC_STOP_SERVICES, null);
                           removeRecentProfilesMenu(modelService, application);
                       }
                       return canCloseApplication;
                   }	
               });
            }
        });

        // Set default interface type to be used for the serial port connection as JavaFTD2XX.
        XBee.setDefaultInterface(SerialPortInterface.JAVAFTD2XX);
        // Disable remote XBee role identification.
        XBee.setRoleDiscoverable(false);

        XBeeAddon.setPreferencesListener(getPreferencesListener());
        // Library prompts are answered with fixed values so it never waits on a dialog. Only
        // errors have an effect, and they go to the log.
        XBeeAddon.setDialogListener(new IDialogListener() {
            @Override
            public boolean showQuestion(String title, String message) {
                //Not used
                return false;
            }

            @Override
            public boolean showQuestion(String title, String message, boolean isWarning) {
                //Not used
                return false;
            }

            // Both flags are false.
            @Override
            public boolean[] showDontShowAgainQuestion(String title, String message) {
                //Not used
                return new boolean[2];
            }

            @Override
            public void showInformation(String title, String message) {
                //Not used
            }

            @Override
            public void showError(String title, String message) {
                AppLogger.logError(String.format("XBee Addon error: %s", message), XBMPAddon.class);
            }

            @Override
            public int showDialog(String dialogTitle, String dialogHeader, String dialogMessage, int dialogType, String[] options,
                    int defaultOption) {
                //Not used
                return defaultOption;
            }

            // Element 0 is the default option and element 1 stays 0, meaning the checkbox is not
            // selected.
            @Override
            public int[] showDialogWithCheckbox(String dialogTitle, String dialogHeader, String dialogMessage, String checkboxText,
                    int dialogType, String[] options, int defaultOption) {
                //Not used
                int result[] = new int[2]; //Option, checkbox selected
                result[0] = defaultOption;
                return result;
            }

        });
    }

    /**
     * Returns the XBee preferences listener.
     *
     * @return The XBee preferences listener.
     *
     * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener
     */
    private static IPreferencesListener getPreferencesListener() {
        return new IPreferencesListener() {
            @Override
            public boolean getXBeeAutoResetPreference() {
                //Not used
                return false;
            }

            @Override
            public boolean getShowWarningModemFWUpdatePreference() {
                //Not used
                return false;
            }

            @Override
            public int getRemoteFWUpdateTimeoutPreference() {
                //Not used
                return 0;
            }

            // Timeouts are in milliseconds: 60000 ms is 1 minute, 120000 ms is 2 minutes. The
            // setters below ignore their values, so these are fixed.
            @Override
            public int getModemInitTimePreference() {
                //Return a minute.
                return 60000;
            }

            @Override
            public int getModemFWUpdateTimeoutPreference() {
                //Return 2 minutes
                return 120000;
            }

            @Override
            public boolean getDefaultShowWarningModemFWUpdatePreference() {
                //Not used
                return false;
            }

            @Override
            public int getDefaultRemoteFWUpdateTimeoutPreference() {
                //Not used
                return 0;
            }

            @Override
            public int getDefaultModemInitPreference() {
                //Return a minute.
                return 60000;
            }

            @Override
            public int getDefaultModemFWUpdateTimeoutPreference() {
                //Return 2 minutes.
                return 120000;
            }

            @Override
            public void setShowWarningModemFWUpdatePreference(boolean snoozeWarning) {
                //Not used
            }

            @Override
            public void setRemoteFWUpdateTimeoutPreference(int timeout) {
                //Not used
            }

            @Override
            public void setModemInitTimePreference(int timeout) {
                //Not used
            }

            @Override
            public void setModemFWUpdateTimeoutPreference(int timeout) {
                //Not used
            }
        };
    }

    //-- OPEN DIALOG METHODS.

    /**
     * Opens an error dialog with the given message on the specified title.
     *
     * @param title The dialog title.
     * @param message The dialog message.
     */
    public static void openError(String title, String message) {
        AppLogger.logDebug(String.format("Open error dialog: '%s'.", title), XBMPAddon.class);

        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(window);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Opens a non blocking error dialog with the given message on the specified title.
     * <p>
     * This error dialog won't be closed when another one is opened. The previous one 
     * is hidden and the new one is shown.
     *</p>
     * @param title The dialog title.
     * @param message The dialog message.
     */
    public static void openNonBlockingError(String title, String message) {
        AppLogger.logDebug(String.format("Open non blocking error dialog: '%s'.", title), XBMPAddon.class);

        // One shared alert is reused. Its owner is set only when it is created, since a dialog's
        // owner cannot be changed after it has been shown. If it was created before the main
        // window was known, it keeps a null owner.
        if (errorAlert == null) {
            errorAlert = new Alert(Alert.AlertType.ERROR);
            errorAlert.initOwner(window);
            errorAlert.setHeaderText(null);
        } else if (errorAlert.isShowing())
            errorAlert.hide();

        // A visible error is hidden and then shown again with the new title and text, so only the
        // latest message is visible. show does not block the caller.
        errorAlert.setTitle(title);
        errorAlert.setContentText(message);
        errorAlert.show();
    }

    /**
     * Opens an information dialog with the given message on the specified title.
     *
     * @param title The dialog title.
     * @param message The dialog message.
     */
    public static void openInformation(String title, String message) {
        AppLogger.logDebug(String.format("Open information dialog: '%s'.", title), XBMPAddon.class);

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(window);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Opens a question dialog with the given message on the specified title.
     *
     * @param title The dialog title.
     * @param message The dialog message.
     *
     * @return {@code true} if the returned value by the dialog is Yes, {@code false} otherwise.
     */
    public static boolean openQuestion(String title, String message) {
        AppLogger.logDebug(String.format("Open question dialog: '%s'.", title), XBMPAddon.class);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alert.initOwner(window);
        alert.setTitle(title);
        alert.setHeaderText(null);

        Optional<ButtonType> result = alert.showAndWait();

        // Closing the dialog without picking a button yields an empty result, which counts as No.
        if (result.isPresent() && result.get() == ButtonType.YES)
            return true;
        else
            return false;
    }

    /**
     * Open an information dialog that has a "don't show again" checkbox.
     * 
     * @param title The dialog title.
     * @param text The dialog message.
     * @param action Indicates the action that must be made to assign the selected value
     * 		of the "don't show again" checkbox.
     * 
     * @see openDontShowAgainDialog
     */
    public static void openDontShowAgainInfo(String title, String text, Consumer<Boolean> action) {
    	XBMPAddon.openDontShowAgainDialog(title, new Text(text), Alert.AlertType.INFORMATION, null, action);
    }

    /**
     * Open a dialog that has a "don't show again" checkbox.
     * 
     * @param title The dialog title.
     * @param node The node used as dialog content.
     * @param type Indicates the type of the dialog.
     * @param dialogStyleClass Optional style class for the dialog pane.
     * @param action Indicates the action that must be made to assign the selected value
     * 		of the "don't show again" checkbox.
     * @param buttons Available button types, {@code OK} if none is given.
     * 
     * @return An optional with the button type that has been clicked in the dialog.
     * 
     * @see openDontShowAgainInfo	 */
    public static Optional<ButtonType> openDontShowAgainDialog(String title, Node node, Alert.AlertType type, String dialogStyleClass, Consumer<Boolean> action, ButtonType ...buttons) {
    	AppLogger.logDebug(String.format("Open don't show again dialog: '%s'.", title), XBMPAddon.class);
    	
    	//Create the alert
    	Alert alert = new Alert(type);
    	//Apply the style sheet
    	alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
    	// Apply the stylesheet and CSS to the original pane before reading its graphic, so the
    	// graphic read next reflects the alert type under that stylesheet.
    	alert.getDialogPane().applyCss();
    	//Get the alert graphic
    	Node alertGraphic = alert.getDialogPane().getGraphic();
    	// Create the custom content, the checkbox for not to show again.
    	DialogPane checkBoxPane = new DialogPane() {
    		// The "details button" slot of this pane holds the "don't show again" checkbox instead
    		// of an expand/collapse toggle. The pane only asks for that button once expandable
    		// content is set, which is why an empty group is set further down.
    		@Override
    		protected Node createDetailsButton() {
    			// Create the checkbox for to show again
    			CheckBox dontShowAgainCheckBox = new CheckBox();
    			dontShowAgainCheckBox.setText(getBundle().getString("general.do_not_show_again")); //$NON-NLS-1$
    			if(action!=null) {
    				// The action runs on every toggle with the new state. If the box is never
    				// touched, it is never called, so callers must treat "not called" as "not
    				// selected". A null action just leaves the checkbox without an effect.
    				dontShowAgainCheckBox.setOnAction(event->action.accept(dontShowAgainCheckBox.isSelected()));

    			}
    			return dontShowAgainCheckBox;
    		}
    	};
    	// Replacing the pane drops the graphic and content of the original one. The graphic
    	// captured above is put back below.
    	alert.setDialogPane(checkBoxPane);
    	if(dialogStyleClass!=null) {
    		alert.getDialogPane().getStyleClass().add(dialogStyleClass);
    	}
    	if(buttons.length==0) {
    		alert.getDialogPane().getButtonTypes().add(ButtonType.OK);
    	}else {
    		alert.getDialogPane().getButtonTypes().addAll(buttons);
    	}
    	
    	//Content
    	if(node instanceof Label) {
    		// A Label or Text only gives its text; its own font or style is not carried over. Any
    		// other node is used as the content as is.
    		alert.getDialogPane().setContentText(((Label)node).getText());
    	}else if(node instanceof Text){
    		alert.getDialogPane().setContentText(((Text)node).getText());
    	}else {
    		alert.getDialogPane().setContent(node);
    	}
    	// The empty group exists only to make the pane create the checkbox through
    	// createDetailsButton. Keeping it expanded means nothing visible appears and the checkbox
    	// stays shown.
    	alert.getDialogPane().setExpandableContent(new javafx.scene.Group());
    	alert.getDialogPane().setExpanded(true);
    	// Restore the type graphic taken from the replaced pane.
    	alert.getDialogPane().setGraphic(alertGraphic);
    	alert.initOwner(window);
    	alert.setTitle(title);
    	alert.setHeaderText(null);
    	// Disable the auto resize.
    	alert.setResizable(false);
    	
    	// Show dialog.
    	return alert.showAndWait();
    }

    /**
     * Opens an information dialog with the given message on the specified title and more info.
     *
     * @param title The dialog title.
     * @param message The information message.
     * @param details The dialog details.
     */
    public static void openInformationWithDetails(String title, String message, String details) {
        Alert alert = createAlertDialogWithDetails(Alert.AlertType.INFORMATION, title, message, details);

        // Show dialog.
        alert.showAndWait();
    }

    /**
     * Creates an Alert dialog with details.
     *
     * @param type the alert type.
     * @param title The dialog title.
     * @param message The dialog message.
     * @param details The dialog details.
     *
     * @return The created alert.
     */
    private static Alert createAlertDialogWithDetails(Alert.AlertType type, String title, String message, String details) {

        Alert alert = new Alert(type);
        alert.initOwner(window);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        alert.setResizable(true);

        // Create expandable Exception.
        Label label = new Label(getBundle().getString("general.more_info"));
        TextArea textArea = new TextArea(details);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.setPrefWidth(alert.getWidth());
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

        // Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);
        alert.getDialogPane().setExpanded(true);
        // The pane is 500 px wide and starts expanded, so the details are visible without a click.
        alert.getDialogPane().setPrefWidth(500);
        alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);

        return alert;
    }

    /**
     * Open a dialog with the given text and the specified graphic and title.
     * 
     * @param title The dialog title.
     * @param text The dialog message.
     * @param type The dialog type.
     * @param owner The owner of the new dialog.
     * @param buttons available button types.
     * 
     * @return An optional with the button type that has been clicked in the dialog.
     */
    public static Optional<ButtonType> openDialog(String title, String text, Alert.AlertType type, Window owner, ButtonType ...buttons) {
    	return openDialog(title, new Label(text), type, null, owner, buttons);
    }

    /**
     * Open a dialog with the given text and the specified graphic and title.
     * 
     * @param title The dialog title.
     * @param node The node used as Dialog content
     * @param type The dialog type.
     * @param dialogStyleClass Optional style class for the dialog pane.
     * @param owner The owner of the new dialog.
     * @param buttons available button types.
     * 
     * @return An optional with the button type that has been clicked in the dialog.
     */
    public static Optional<ButtonType> openDialog(String title, Node node, Alert.AlertType type, String dialogStyleClass, Window owner, ButtonType ...buttons) {
    	AppLogger.logDebug(String.format("Open dialog: '%s'.", title), XBMPAddon.class);

    	Alert alert = new Alert(type);
    	alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
    	if(dialogStyleClass!=null) {
        	alert.getDialogPane().getStyleClass().add(dialogStyleClass);
    	}
    	alert.getDialogPane().applyCss();
    	// A null owner falls back to the main window.
    	alert.initOwner(owner==null?window:owner);
    	alert.setTitle(title);
    	alert.setHeaderText(null);
    	//Content
    	if(node instanceof Label) {
    		alert.getDialogPane().setContentText(((Label)node).getText());
    	}else if(node instanceof Text){
    		alert.getDialogPane().setContentText(((Text)node).getText());
    	}else {
    		alert.getDialogPane().setContent(node);
    	}
    	// The given buttons replace the default buttons of the alert type.
    	alert.getButtonTypes().setAll(buttons);
    	return alert.showAndWait();
    }

    //-- END OF DIALOG METHODS.

    /**
     * Creates a progress dialog for the given content, title and worker.
     *
     * @param worker The worker to monitor.
     * @param stage The parent stage.
     * @param title The title of the progress dialog.
     * @param content The content text.
     *
     * @return The created progress dialog.
     *
     * @see ProgressDialog
     */
    public static ProgressDialog createProgressDialog(Worker<?> worker, Stage stage, String title, String content) {
        ProgressDialog dialog = new ProgressDialog(worker);
        dialog.setTitle(title);
        // Only the given stage is blocked. The dialog is returned without being shown.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(stage);
        dialog.setHeaderText(null);
        dialog.setContentText(content);

        return dialog;
    }

    /**
     * Returns the add-on Eclipse context.
     *
     * @return The add-on Eclipse context.
     */
    public static IEclipseContext getEclipseContext() {
        return eclipseContext;
    }

    /**
     * Sets the current programming process session.
     *
     * @param session The current programming process session.
     */
    public static synchronized void setSession(ProgrammingSession session) {
        eclipseContext.modify(PROPERTY_SESSION, session);
    }

    /**
     * Gets the current programming process session.
     *
     * @return The current XBee programming process.
     * @return <code>null</code> if there is no previous programming process.
     */
    public static synchronized ProgrammingSession getSession() {
        return (ProgrammingSession) eclipseContext.get(PROPERTY_SESSION);
    }

    /**
     * Returns whether the programming process is running.
     *
     * @return {@code true} if the programming process is running, {@code false} otherwise.
     */
    public static boolean isProcessRunning() {
        // Only a missing context is guarded. If the key was never set, the null value fails to
        // unbox with a NullPointerException.
        if (eclipseContext != null)
            return (boolean) eclipseContext.get(PROPERTY_IS_RUNNING);

        return false;
    }

    /**
     * Sets whether the programming process is running or not.
     *
     * @param isRunning {@code true} if the programming process is running, {@code false} otherwise.
     */
    public static void setProcessRunning(boolean isRunning) {
        eclipseContext.modify(PROPERTY_IS_RUNNING, isRunning);
    }

    /**
     * Gets the currently programmed number of modules.
     *
     * @return The currently programmed number of modules.
     */
    public static synchronized int getNumberOfModulesProgrammed() {
        // The key must have been set before this is read, or unboxing null throws a
        // NullPointerException. The same applies to the test mode and test loop getters.
        return (Integer) eclipseContext.get(PROPERTY_MODULES_PROGRAMMED);
    }

    /**
     * Sets the currently programmed number of programmed modules.
     *
     * @param currentNumberOfModulesProgrammed The currently programmed number of modules.
     */
    public static synchronized void setNumberOfModulesProgrammed(int currentNumberOfModulesProgrammed) {
        eclipseContext.modify(PROPERTY_MODULES_PROGRAMMED, currentNumberOfModulesProgrammed);
    }

    /**
     * Returns whether the test mode is enabled or not.
     *
     * @return {@code true} if the test mode is enabled, {@code false} otherwise.
     */
    public static boolean isTestMode() {
        return (boolean) eclipseContext.get(PROPERTY_TEST_MODE);
    }

    /**
     * Sets whether the test mode is enabled or not.
     *
     * @param testEnabled {@code true} to enable the test mode, {@code false} otherwise.
     */
    public static void setTestMode(boolean testEnabled) {
        eclipseContext.modify(PROPERTY_TEST_MODE, testEnabled);
    }

    /**
     * Returns the number of testing loops.
     *
     * @return the number of testing loops.
     */
    public static int getTestLoops() {
        return (int) eclipseContext.get(PROPERTY_TEST_LOOPS);
    }

    /**
     * Sets the number of testing loops.
     *
     * @param testLoops the number of testing loops to set.
     */
    public static void setTestLoops(int testLoops) {
        eclipseContext.modify(PROPERTY_TEST_LOOPS, testLoops);
    }

    /**
     * Returns the application resources bundle.
     *
     * @return The application bundle.
     */
    public static ResourceBundle getBundle() {
        // The locale is fixed at the first call; later changes to the default locale have no
        // effect.
        if (bundle == null)
            bundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());

        return bundle;
    }

    /**
     * Returns the application version from version bundle.
     *
     * @return The application version bundle.
     */
    public static String getVersion() {
        if (bundleVersion == null)
            bundleVersion = ResourceBundle.getBundle(BUNDLE_VERSION);

        // Both getters share the lazily loaded version bundle. A missing key throws
        // MissingResourceException.
        return bundleVersion.getString("version");
    }

    /**
     * Returns the application build ID from version bundle.
     *
     * @return The application build ID from version bundle.
     */
    public static String getBuildID() {
        if (bundleVersion == null)
            bundleVersion = ResourceBundle.getBundle(BUNDLE_VERSION);

        return bundleVersion.getString("build_id");
    }

    /**
     * Returns the preference store.
     *
     * @return The preference store.
     */
    public static EFXPreferenceStore getPreferenceStore() {
        if (preferenceStore == null)
            preferenceStore = new EFXPreferenceStore(PLUGIN_ID);

        return preferenceStore;
    }

    /**
     * Returns whether the application can be closed or not.
     *
     * @return {@code true} if the application can be closed, {@code false} otherwise.
     */
    public static boolean canCloseApplication() {
        boolean canLeave = true;

        // With no programming process running, the application closes without asking.
        if (isProcessRunning()) {
            // Initialize the FXML loader for the dialog layout.
            FXMLLoader loader = new FXMLLoader(XBMPAddon.class.getResource(FXML_CLOSE_DIALOG_LAYOUT));
            // Use the XBMP application bundle.
            loader.setResources(XBMPAddon.getBundle());

            CloseAppDialogController controller;

            CloseAppResult result;

            try {
                // The FXML root must be an AnchorPane or this assignment fails.
                AnchorPane page = loader.load();

                controller = loader.getController();

                Scene scene = new Scene(page);

                // Create the dialog Stage.
                Stage dialogStage = new Stage();
                dialogStage.setTitle(XBMPAddon.getBundle().getString("close_app.title"));
                dialogStage.getIcons().add(ImagesBundle.getImage(ImagesBundle.XBMP_ICON));
                dialogStage.initModality(Modality.APPLICATION_MODAL);
                dialogStage.initOwner(window);
                dialogStage.setScene(scene);
                dialogStage.setResizable(false);
                dialogStage.showAndWait();

                result = controller.getDialogResult();
            } catch (IOException e) {
                // If the dialog layout cannot be loaded, fall back to EXIT, so a broken layout
                // never keeps the application open.
                AppLogger.logError(e.getMessage(), e, XBMPAddon.class);
                // Select Exit option by default when layout cannot be loaded.
                result = CloseAppResult.EXIT;
            }

            // Only 'Cancel' keeps the application open.
            switch (result) {
            case SAVE:
                // The session flag is cleared before STOP_PROCESS is sent, so the session already
                // carries it when the stop is handled. A session must exist on this path.
                getSession().setSaveDataWhenFinished(false);
                xbmpEventBroker.send(EventConstants.TOPIC_STOP_PROCESS, null);
                // Export session.
                if (SessionExporter.exportSession(getSession(), (Stage) window, true, false)) {
                    SessionExporter.waitToFinish();
                }
                break;
            // EXIT drops the temporary recording instead of exporting it.
            case EXIT:
                getSession().setSaveDataWhenFinished(false);
                xbmpEventBroker.send(EventConstants.TOPIC_STOP_PROCESS, null);
                SessionExporter.removeTempRecordingFile();
                canLeave = true;
                break;
            case CANCEL:
                canLeave = false;
                break;
            }
        }

        return canLeave;
    }

    /**
     * Removes the "Open recent profiles" menu from its parent menu.
     * 
     * @param modelService the EModelService to find elements in the model.
     * @param application the Main Window application.
     */
    private static void removeRecentProfilesMenu(EModelService modelService, MApplication application) {
        List<MMenu> foundMenus = modelService.findElements(application, "com.pelviza.xbmp.app.menu.openrecentProfiles", MMenu.class, Collections.emptyList(), EModelService.IN_MAIN_MENU);
        // Only the first matching menu is removed. If none is found, the call does nothing.
        if (foundMenus != null && foundMenus.size() > 0) {
            MMenu menuItem = foundMenus.get(0);
            menuItem.getParent().getChildren().remove(menuItem);
        }
    }

    /**
     * Returns the application execution path.
     *
     * @return The application execution path.
     */
    public static String getExecutionPath() {
        String executionPath = null;

        // Backslashes are turned into slashes first. On Windows the install URL path looks like
        // "/c:/XBMP/", with a leading slash before the drive letter.
        executionPath = Platform.getInstallLocation().getURL().getPath().replace("\\", "/");

        // Convert to absolute path if running on Windows.
        if (XBMPAddon.isWindows()) {
            // On Windows, going through File removes that leading slash and the trailing one, e.g.
            // "/c:/XBMP/" becomes "c:\XBMP", which the replace turns into "c:/XBMP".
            executionPath = new File(executionPath).getAbsolutePath().replace("\\", "/");
            if (!executionPath.startsWith("/")) {
                // Upper-case the drive letter when the path starts with one, e.g. "c:/XBMP"
                // becomes "C:/XBMP". A path still starting with "/" is left alone.
                executionPath = executionPath.substring(0, 1).toUpperCase() + executionPath.substring(1);
            }
        }

        // Make sure the given path is complete.
        executionPath = completePath(executionPath);

        // completePath appends the platform separator, which is "\" on Windows, so this last
        // replace is needed. For example, "C:/XBMP\" becomes "C:/XBMP/". The result always uses
        // "/" and ends with one.
        return executionPath.replace("\\", "/");
    }

    /**
     * Make a path complete.
     *
     * @param path The path to be completed.
     * @return The completed path.
     */
    public static String completePath(String path) {
        // add a separator at the end of this path if it does not exist
        String file_separator = System.getProperty("file.separator", "/");
        // A null or empty path is returned unchanged, without a separator. A path already ending
        // with the separator does not get a second one.
        if (path != null && path.length() > 0 && !path.endsWith(file_separator)) {
            return path + file_separator;
        }

        return path;
    }

    /**
     * Evaluates whether the current system is Windows or not.
     *
     * @return {@code true} if the system is Windows, {@code false} otherwise.
     */
    public static boolean isWindows() {
        // Case-insensitive substring match, e.g. "Windows 10" matches.
        if (System.getProperty(PROPERTY_OS_NAME).toUpperCase().indexOf(PLATFORM_WINDOWS) != -1)
            return true;
        else
            return false;
    }

    /**
     * Opens the Change Log dialog when the version file is missing or the
     * recorded version differs from the application version.
     */
    public static void openChangeLog() {
        // Create file to check version
        boolean openChangeLog = false;
        // The version file lives in the install directory. Creating or writing it needs write
        // access there; failures are only printed.
        File file = new File(getExecutionPath(), FILE_VERSION);
        // No version file means first run, so the change log is shown and the file is created.
        if (!file.exists()) {
            openChangeLog = true;
            try {
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            // file exists.
            BufferedReader buffReader;
            try {
                buffReader = new BufferedReader(new FileReader(file));
                String line = null;
                String lastVersion = null;
                line = buffReader.readLine();
                // Lines that are not version strings are skipped. Without an early stop,
                // lastVersion ends as the last version line in the file.
                while (line != null) {
                    if (VersionUtils.isVersionString(line.trim())) {
                        lastVersion = line.trim();
                        // Scanning stops at the first version line for which compareVersions
                        // returns 2 against the running version. That line is kept as lastVersion.
                        if (VersionUtils.compareVersions(lastVersion, XBMPAddon.getVersion()) == 2) {
                            break;
                        }
                    }
                    line = buffReader.readLine();
                }
                buffReader.close();
                // An existing file with no version line at all also opens the change log.
                if (lastVersion == null || VersionUtils.compareVersions(lastVersion, XBMPAddon.getVersion()) == 2) {
                    openChangeLog = true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (openChangeLog) {
            try {
                // FileWriter truncates, so after this the file holds only the current version with
                // no line break. The next run then compares against that single line.
                BufferedWriter buffWriter = new BufferedWriter(new FileWriter(file));
                buffWriter.write(XBMPAddon.getVersion());
                buffWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The change log command runs even when the version could not be written. In that case
            // it opens again on the next start.
            ParameterizedCommand command = commandService.createCommand(COMMAND_CHANGE_LOG, null);
            handlerService.executeHandler(command);
        }
    }

    /**
     * Returns whether the clean shutdown mechanism is enabled.
     *
     * @return {@code true} if clean shutdown is enabled, {@code false} otherwise.
     */
    public static boolean isCleanShutdownEnabled() {
        return isCleanShutdownEnabled;
    }

    /**
     * Enables or disables the clean shutdown mechanism.
     * 
     * @param isEnabled {@code true} to enable clean shutdown mechanism, {@code false} otherwise.
     */
    public static void enableCleanShutdown(boolean isEnabled) {
        isCleanShutdownEnabled = isEnabled;
    }
}
