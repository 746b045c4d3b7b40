package com.pelviza.xbmp.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.ProfileData;
import com.pelviza.xbmp.app.models.ProgrammingSession;
import com.pelviza.xbmp.app.utils.FileSystemViewUtils;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * This class is in charge of controlling the Profile Viewer dialog view.
 */
public class ProfileViewerController extends AbstractProfileSettingController {

	// Constants.
	/**
	 * Profile file viewer minimum width in pixels.
	 */
	public static int MIN_WIDTH = 450;
	/**
	 * Profile file viewer minimum height in pixels.
	 */
	public static int MIN_HEIGHT = 550;

	/**
	 * Profile file viewer preferred width in pixels.
	 */
	public static int PREF_WIDTH = 520;
	/**
	 * Profile file viewer preferred height in pixels.
	 */
	public static int PREF_HEIGHT = 620;

	// Private constants.
	private static final String FXML_FILE_SYSTEM_VIEWER = "/com/pelviza/xbmp/app/view/FileSystemViewer.fxml";

	// Variables.
	@FXML
	private Label profileLabel;
	@FXML
	private Label firmwareVersionLabel;
	@FXML
	private Label hardwareVersionLabel;
	@FXML
	private Label flashPolicyLabel;
	@FXML
	private Label resetSettingsLabel;
	@FXML
	private Label bootloaderLabel;
	@FXML
	private Label modemLabel;
	@FXML
	private ScrollPane descriptionPane;
	@FXML
	private TextArea descriptionTextArea;
	@FXML
	private ScrollPane firmwareSettingsPane;
	@FXML
	private ScrollPane profileSettingsPane;
	@FXML
	private CheckBox allSettingsCheckBox;
	@FXML
	private Tooltip profileTooltip;
	// File system variables.
	@FXML
	private Tab fileSystemTab;
	@FXML
	private Tab scriptsTab;
	@FXML
	private AnchorPane fileSystemAnchorPane;
	@FXML
	private TextField preScriptText;
	@FXML
	private TextField postScriptText;
	@FXML
	private TextField preScriptTimeoutText;
	@FXML
	private TextField postScriptTimeoutText;
	@FXML
	private TreeTableView<File> preScriptTreeTable;
	@FXML
	private TreeTableView<File> postScriptTreeTable;
	@FXML
	private Tooltip preScriptTooltip;	
	@FXML
	private Tooltip postScriptTooltip;	

	// Variables.
	private ArrayList<ProfileCategoryController> profileCategories = new ArrayList<ProfileCategoryController>();

	/**
	 * Both lists are built from the same firmware categories, with the last argument of
	 * addCategory set to true for profileCategories and false here. Expand and collapse act on
	 * both lists, so switching panes keeps the same state.
	 */
	private ArrayList<ProfileCategoryController> firmwareCategories = new ArrayList<ProfileCategoryController>();

	/**
	 * Initializes the UI controls and components if needed.
	 */
	@FXML
	public void initialize() {
		// All data comes from the current session. If there is no session, profile or firmware,
		// the dialog keeps its initial FXML content.
		loadProfileInfo();
	}

	/**
	 * Performs the actions required when the Close button is pressed.
	 */
	@FXML
	public void handleClosePressed() {
		Stage stage = (Stage) profileLabel.getScene().getWindow();
		stage.close();
	}

	/**
	 * Fills the profile information in the profile tabs.
	 */
	private void loadProfileInfo() {
		ProgrammingSession session = XBMPAddon.getSession();
		if (session == null)
			return;

		XBeeProfile profile = session.getXBeeProfile();

		if (profile == null)
			return;

		XBeeFirmware firmware = session.getXBeeFirmware();
		if (firmware == null)
			return;

		// The profile data is used without a null check, so any session that has a profile must
		// also have profile data.
		ProfileData data = session.getProfileData();

		AppLogger.logDebug(String.format("Display profile information of file %s.", data.getProfilePath()), getClass());

		// Set profile information.
		profileLabel.setText(data.getProfilePath());
		profileTooltip.setText(data.getProfilePath());
		firmwareVersionLabel.setText(data.getFirmwareInformation());
		hardwareVersionLabel.setText(data.getHardwareVersion());
		flashPolicyLabel.setText(data.getFlashPolicy().getDescription());
		resetSettingsLabel.setText(data.shouldResetSettings() ? XBMPAddon.getBundle().getString("general.yes")
				: XBMPAddon.getBundle().getString("general.no"));
		// A missing bootloader or modem version is shown as the localized "not specified" text,
		// never as an empty label.
		bootloaderLabel.setText(
				data.getBootloaderVersion() != null ? data.getBootloaderVersion()
						: XBMPAddon.getBundle().getString("general.not_specified"));
		modemLabel.setText(
				data.getModemVersion() != null ? data.getModemVersion()
						: XBMPAddon.getBundle().getString("general.not_specified"));
		descriptionTextArea.setText(data.getProfileDescription());

		// Put the categories on their respective list.
		for (XBeeCategory category : firmware.getCategories())
			profileCategories.add(addCategory(category, profile, true));

		// Repeat for the firmware settings.
		for (XBeeCategory category : firmware.getCategories())
			firmwareCategories.add(addCategory(category, profile, false));

		// File system.
		String fsPath = data.getFileSystemPath();
		// The file system tab is only enabled when the profile has a file system path.
		if (fsPath != null) {
			fileSystemTab.disableProperty().set(false);
			initializeFileSystemViewer(new File(fsPath));
		}
		// Scripts.
		String preScriptCmd = data.getPreScriptCommand();
		String postScriptCmd = data.getPostScriptCommand();
		// The scripts tab is enabled when either script is present. initializeScriptsViewer
		// disables the fields of the missing one.
		if (preScriptCmd != null || postScriptCmd != null) {
			scriptsTab.disableProperty().set(false);
			initializeScriptsViewer(preScriptCmd, data.getPreScriptTimeout(), data.getPreScriptPath(), postScriptCmd,
					data.getPostScriptTimeout(), data.getPostScriptPath());
		}
	}

	/**
	 * Handles the event received when the select option checkbox is checked/deselected.
	 */
	@FXML
	public void handleDisplayAllSettingsChecked() {
		// The two panes are stacked. Sending one to the back shows the other, so checking the box
		// shows firmwareSettingsPane with all settings.
		if(allSettingsCheckBox.isSelected())
			profileSettingsPane.toBack();
		else
			firmwareSettingsPane.toBack();
	}

	/**
	 * Handles the action performed over the "Expand all" button. Expands all
	 * categories of the profile and the firmware settings.
	 */
	@FXML
	public void handleExpandAll() {
		for (ProfileCategoryController category : firmwareCategories)
			category.expandCategory();

		for (ProfileCategoryController category : profileCategories)
			category.expandCategory();
	}

	/**
	 * Handles the action performed over the "Collapse all" button. Collapses all
	 * categories of the profile and the firmware settings.
	 */
	@FXML
	public void handleCollapseAll() {
		for (ProfileCategoryController category : firmwareCategories)
			category.collapseCategory();

		for (ProfileCategoryController category : profileCategories)
			category.collapseCategory();
	}

	/**
	 * Initializes the file system viewer component.
	 * 
	 * @param root The root file/folder to populate the file system viewer.
	 */
	private void initializeFileSystemViewer(File root) {
		AppLogger.logDebug(String.format("Add file system viewer with root file %s.", root.getAbsolutePath()),
				getClass());

		// Instantiate file system viewer.
		loader = new FXMLLoader(getClass().getResource(FXML_FILE_SYSTEM_VIEWER));
		loader.setResources(XBMPAddon.getBundle());
		AnchorPane fsPane = null;
		try {
			fsPane = loader.load();
			FileSystemViewerController fsViewerController = loader.getController();
			fsViewerController.setFileSystemRoot(root);
			fsViewerController.initializeControls();
			// Add the file system viewer to the main container.
			fileSystemAnchorPane.getChildren().add(fsPane);
			// Zero anchors on all four sides make the viewer fill the tab's container.
			AnchorPane.setTopAnchor(fsPane, 0.0);
			AnchorPane.setRightAnchor(fsPane, 0.0);
			AnchorPane.setBottomAnchor(fsPane, 0.0);
			AnchorPane.setLeftAnchor(fsPane, 0.0);
		} catch (IOException e) {
			// If loading fails, the tab stays enabled but shows no viewer.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	/**
	 * Initializes the scripts viewer.
	 * 
	 * @param preScriptCmd the pre-script command to run before programming, or
	 *                     {@code null} if there is no pre-script to run.
	 * @param preScriptTO the pre-script timeout to run before programming.
	 * @param preScriptRoot the file to populate as root in the pre-script file system viewer.
	 * @param postScriptCmd the post-script command to run after programming, or
	 *                      {@code null} if there is no post-script to run.
	 * @param postScriptTO the post-script timeout to run after programming.
	 * @param postScriptRoot the file to populate as root in the post-script file system viewer.
	 */
	private void initializeScriptsViewer(String preScriptCmd, String preScriptTO, String preScriptRoot,
			String postScriptCmd, String postScriptTO, String postScriptRoot) {
		// Each pre-script and post-script viewer is a tree table view.
		preScriptTreeTable.setShowRoot(false);
		// The root node itself is hidden, so only the contents of the script folder are listed.
		preScriptTreeTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		FileSystemViewUtils.addNameColumn(preScriptTreeTable);
		FileSystemViewUtils.addSizeColumn(preScriptTreeTable);

		postScriptTreeTable.setShowRoot(false);
		postScriptTreeTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		FileSystemViewUtils.addNameColumn(postScriptTreeTable);
		FileSystemViewUtils.addSizeColumn(postScriptTreeTable);

		// Pre-script.
		if (preScriptCmd != null) {
			preScriptText.setText(preScriptCmd);
			preScriptTooltip.setText(preScriptCmd);
			// A null timeout leaves the timeout field with its initial content.
			if (preScriptTO != null) {
				preScriptTimeoutText.setText(preScriptTO);
			}
			if (preScriptRoot != null) {
				TreeItem<File> root = FileSystemViewUtils.createNode(new File(preScriptRoot));
				preScriptTreeTable.setRoot(root);
			}
		}
		// Post-script.
		if (postScriptCmd != null) {
			postScriptText.setText(postScriptCmd);
			postScriptTooltip.setText(postScriptCmd);
			if (postScriptTO != null) {
				postScriptTimeoutText.setText(postScriptTO);
			}
			if (postScriptRoot != null) {
				TreeItem<File> root = FileSystemViewUtils.createNode(new File(postScriptRoot));
				postScriptTreeTable.setRoot(root);
			}
		}
		// Disable the fields if the command is not specified.
		preScriptText.setDisable(preScriptCmd == null);
		preScriptTimeoutText.setDisable(preScriptCmd == null);
		preScriptTreeTable.setDisable(preScriptCmd == null);
		postScriptText.setDisable(postScriptCmd == null);
		postScriptTimeoutText.setDisable(postScriptCmd == null);
		postScriptTreeTable.setDisable(postScriptCmd == null);
	}

}
