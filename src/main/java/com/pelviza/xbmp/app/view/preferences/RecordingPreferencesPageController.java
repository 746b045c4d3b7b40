package com.pelviza.xbmp.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.RecordingPreferencesManager;

import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Recording preferences page view controller class.
 * 
 * @see AbstractPreferencesPageController
 */
public class RecordingPreferencesPageController extends AbstractPreferencesPageController {
	
	/**
	 * This pattern requires one to five digits only, so "0", "0123" and "99999" all match, and
	 * validatePage checks the range.
	 */
	private final static String REGEX_PORT = "^[0-9]{1,5}$";
	private final static int MAX_PORT = 65535;
	
	@FXML
	private CheckBox recordDatabaseCheckBox;
	
	@FXML
	private GridPane databasePane;
	
	@FXML
	private TextField hostnameText;
	
	@FXML
	private TextField portText;
	
	@FXML
	private TextField userText;
	
	@FXML
	private PasswordField pwdText;

	/**
	 * Class constructor. Instantiates a new {@link RecordingPreferencesPageController} object.
	 */
	public RecordingPreferencesPageController() { }
	
	/**
	 * Initializes the controller, registering the field listeners.
	 */
	@FXML
	public void initialize() {
		// Toggling recording only enables or disables the pane and does not revalidate. The port
		// is validated even when recording is off.
		recordDatabaseCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			boolean selected = newValue.booleanValue();
			databasePane.setDisable(!selected);
			setDirty(true);
		});
		hostnameText.textProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			validatePage();
		});
		portText.textProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			validatePage();
		});
		userText.textProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			validatePage();
		});
		pwdText.textProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			validatePage();
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		recordDatabaseCheckBox.setSelected(RecordingPreferencesManager.isDatabaseRecordEnabled());
		hostnameText.setText(RecordingPreferencesManager.getDatabaseHostname());
		portText.setText(String.valueOf(RecordingPreferencesManager.getDatabasePort()));
		userText.setText(RecordingPreferencesManager.getDatabaseUser());
		pwdText.setText(RecordingPreferencesManager.getDatabasePassword());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		RecordingPreferencesManager.enableDatabaseRecord(recordDatabaseCheckBox.isSelected());
		RecordingPreferencesManager.setDatabaseHostname(hostnameText.getText());
		RecordingPreferencesManager.setDatabasePort(Integer.valueOf(portText.getText()));
		RecordingPreferencesManager.setDatabaseUser(userText.getText());
		RecordingPreferencesManager.setDatabasePassword(pwdText.getText());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		recordDatabaseCheckBox.setSelected(RecordingPreferencesManager.getDefaultDatabaseRecordEnabled());
		hostnameText.setText(RecordingPreferencesManager.getDefaultDatabaseHostname());
		portText.setText(String.valueOf(RecordingPreferencesManager.getDefaultDatabasePort()));
		userText.setText(RecordingPreferencesManager.getDefaultDatabaseUser());
		pwdText.setText(RecordingPreferencesManager.getDefaultDatabasePassword());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		// Check that database port is an integer.
		String portStr = portText.getText();
		// Null text skips the check. Empty text, text with any non-digit, or a port out of 1 to
		// 65535 makes the page invalid.
		if (portStr != null && (portStr.isEmpty() || !Pattern.matches(REGEX_PORT, portStr)
				|| Integer.parseInt(portStr) < 1 || Integer.parseInt(portStr) > MAX_PORT)) {
			setError(XBMPAddon.getBundle().getString("error.preferences.recording.invalid_port"));
			setPageValid(false);
			return;
		}
		
		// Page valid.
		setError(null);
		setPageValid(true);
	}
}
