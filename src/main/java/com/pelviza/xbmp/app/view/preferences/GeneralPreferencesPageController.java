package com.pelviza.xbmp.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.GeneralPreferencesManager;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * General preferences page view controller class.
 * 
 * @see AbstractPreferencesPageController
 */
public class GeneralPreferencesPageController extends AbstractPreferencesPageController {

	// Constants.
	private static final int MAX_RETRIES = 50;
	/**
	 * Retries must lie between 1 and 50, both inclusive.
	 */
	private static final int MIN_RETRIES = 1;
	
	/**
	 * Timeouts must lie between 1 and 36000, both inclusive. The same bounds are used in
	 * validatePage and applySettings.
	 */
	private static final int MAX_SCRIPTS_TIMEOUT = 36000;
	private static final int MIN_SCRIPTS_TIMEOUT = 1;
	
	/**
	 * These are FileChooser glob patterns. In isValidLogo, substring(1) turns "*.jpg" into the
	 * ".jpg" suffix.
	 */
	private static final String EXTENSION_JPG = "*.jpg";
	private static final String EXTENSION_PNG = "*.png";
	
	@FXML
	private TextField retriesText;
	
	@FXML
	private TextField preScriptTimeoutText;
	
	@FXML
	private TextField postScriptTimeoutText;
	
	@FXML
	private Button browseButton;
	
	@FXML
	private TextField logoPathText;
	
	@FXML
	private CheckBox overrideScriptsTimeoutCheckBox;
	
	// Variables.
	private ResourceBundle resources;
	
	/**
	 * Class constructor. Instantiates a new {@link GeneralPreferencesPageController} object.
	 */
	public GeneralPreferencesPageController() {
		resources = XBMPAddon.getBundle();
	}
	
	/**
	 * Initializes the controller, registering the field listeners and
	 * bindings.
	 */
	@FXML
	public void initialize() {
		// Non-digits are stripped, so "1a2" becomes "12" and a minus sign can never be entered.
		// The setText call fires this listener again with the cleaned text.
		retriesText.textProperty().addListener((observable, oldValue, newValue) -> {
			// Numbers only.
			if (!newValue.matches("\\d*"))
				retriesText.setText(newValue.replaceAll("[^\\d]", ""));
			setDirty(true);
			validatePage();
		});
		preScriptTimeoutText.textProperty().addListener((observable, oldValue, newValue) -> {
			// Numbers only.
			if (!newValue.matches("\\d*"))
				preScriptTimeoutText.setText(newValue.replaceAll("[^\\d]", ""));
			setDirty(true);
			validatePage();
		});
		postScriptTimeoutText.textProperty().addListener((observable, oldValue, newValue) -> {
			// Numbers only.
			if (!newValue.matches("\\d*"))
				postScriptTimeoutText.setText(newValue.replaceAll("[^\\d]", ""));
			setDirty(true);
			validatePage();
		});
		logoPathText.textProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			validatePage();
		});
		overrideScriptsTimeoutCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			validatePage();
		});
		// The timeout fields are editable only while override is checked. validatePage also skips
		// them when it is unchecked.
		preScriptTimeoutText.disableProperty().bind(overrideScriptsTimeoutCheckBox.selectedProperty().not());
		postScriptTimeoutText.disableProperty().bind(overrideScriptsTimeoutCheckBox.selectedProperty().not());
	}
	
	/**
	 * Handles the Browse button action.
	 * 
	 * <p>Shows a {@link FileChooser} to select the logo image.</p>
	 */
	@FXML
	public void handleBrowse() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XBMPAddon.getBundle().getString("preferences.general.logo_title"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(XBMPAddon.getBundle().getString("preferences.general.filter_image"), EXTENSION_JPG, EXTENSION_PNG));
		// The dialog returns null when it is cancelled, and the current path is then kept.
		File logoFile = fileChooser.showOpenDialog(browseButton.getScene().getWindow());
		if (logoFile != null)
			logoPathText.setText(logoFile.getAbsolutePath());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		retriesText.setText(String.valueOf(GeneralPreferencesManager.getProgramRetries()));
		preScriptTimeoutText.setText(String.valueOf(GeneralPreferencesManager.getPreScriptTimeout()));
		postScriptTimeoutText.setText(String.valueOf(GeneralPreferencesManager.getPostScriptTimeout()));
		String logoPath = GeneralPreferencesManager.getLogoPath();
		// A stored path that is not a valid logo is not shown. The stored value and the field are
		// reset to the default instead.
		if (isValidLogo(new File(logoPath)))
			logoPathText.setText(logoPath);
		else {
			GeneralPreferencesManager.setLogoPath(GeneralPreferencesManager.getDefaultLogoPath());
			logoPathText.setText(GeneralPreferencesManager.getDefaultLogoPath());
		}
		overrideScriptsTimeoutCheckBox.setSelected(GeneralPreferencesManager.getOverrideScriptsTimeout());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		// Integer.valueOf throws NumberFormatException for empty or non-numeric text, so this
		// field must hold a valid integer here.
		GeneralPreferencesManager.setProgramRetries(Integer.valueOf(retriesText.getText()));
		GeneralPreferencesManager.setLogoPath(logoPathText.getText());
		GeneralPreferencesManager.setOverrideScriptsTimeout(overrideScriptsTimeoutCheckBox.isSelected());
		
		// If one of the timeout values is wrong, we keep the stored value (it is not correctly validated,
		// but it fixes a possible error to avoid preventing the user to update the rest of the settings).
		String preScriptTimeoutStr = preScriptTimeoutText.getText();
		// Empty, unparsable or out-of-range timeouts leave the stored value unchanged, so the
		// other settings still apply.
		if (preScriptTimeoutStr != null && preScriptTimeoutStr.trim().length() != 0) {
			try {
				// Digit-only text can still overflow an int, for example "99999999999". That case
				// throws and is ignored below.
				int preScriptTimeout = Integer.parseInt(preScriptTimeoutStr);
				if (preScriptTimeout >= MIN_SCRIPTS_TIMEOUT && preScriptTimeout <= MAX_SCRIPTS_TIMEOUT)
					GeneralPreferencesManager.setPreScriptTimeout(preScriptTimeout);
			} catch (NumberFormatException e) {
			}
		}
		String postScriptTimeoutStr = postScriptTimeoutText.getText();
		if (postScriptTimeoutStr != null && postScriptTimeoutStr.trim().length() != 0) {
			try {
				int postScriptTimeout = Integer.parseInt(postScriptTimeoutStr);
				if (postScriptTimeout >= MIN_SCRIPTS_TIMEOUT && postScriptTimeout <= MAX_SCRIPTS_TIMEOUT)
					GeneralPreferencesManager.setPostScriptTimeout(postScriptTimeout);
			} catch (NumberFormatException e) {
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		retriesText.setText(String.valueOf(GeneralPreferencesManager.getDefaultProgramRetries()));
		// Both timeouts share a single default value.
		preScriptTimeoutText.setText(String.valueOf(GeneralPreferencesManager.getDefaultScriptsTimeout()));
		postScriptTimeoutText.setText(String.valueOf(GeneralPreferencesManager.getDefaultScriptsTimeout()));
		logoPathText.setText(GeneralPreferencesManager.getDefaultLogoPath());
		overrideScriptsTimeoutCheckBox.setSelected(GeneralPreferencesManager.getDefaultOverrideScriptsTimeout());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		// Check if retries is empty.
		String retriesStr = retriesText.getText();
		// Checks run in order (retries, then timeouts if override is on, then logo). The first
		// failure sets the error and returns.
		if (retriesStr == null || retriesStr.trim().length() == 0) {
			setError(resources.getString("error.preferences.general.retries_empty"));
			setPageValid(false);
			return;
		}
		// Validate retries value.
		try {
			// A digits-only value beyond the int range fails to parse and is reported with the
			// same range message.
			int retries = Integer.parseInt(retriesStr);
			if (retries < MIN_RETRIES || retries > MAX_RETRIES) {
				setError(MessageFormat.format(resources.getString("error.preferences.general.retries_invalid"), MIN_RETRIES, MAX_RETRIES));
				setPageValid(false);
				return;
			}
		} catch (NumberFormatException e) {
			setError(MessageFormat.format(resources.getString("error.preferences.general.retries_invalid"), MIN_RETRIES, MAX_RETRIES));
			setPageValid(false);
			return;
		}
		// Check if script override is checked.
		if (overrideScriptsTimeoutCheckBox.isSelected()) {
			// Check if pre-script timeout is empty.
			String preScriptTimeoutStr = preScriptTimeoutText.getText();
			if (preScriptTimeoutStr == null || preScriptTimeoutStr.trim().length() == 0) {
				setError(resources.getString("error.preferences.general.pre_script_timeout_empty"));
				setPageValid(false);
				return;
			}
			// Validate pre-script timeout value.
			try {
				int preScriptTimeout = Integer.parseInt(preScriptTimeoutStr);
				if (preScriptTimeout < MIN_SCRIPTS_TIMEOUT || preScriptTimeout > MAX_SCRIPTS_TIMEOUT) {
					setError(MessageFormat.format(resources.getString("error.preferences.general.pre_script_timeout_invalid"), MIN_SCRIPTS_TIMEOUT, MAX_SCRIPTS_TIMEOUT));
					setPageValid(false);
					return;
				}
			} catch (NumberFormatException e) {
				setError(MessageFormat.format(resources.getString("error.preferences.general.pre_script_timeout_invalid"), MIN_SCRIPTS_TIMEOUT, MAX_SCRIPTS_TIMEOUT));
				setPageValid(false);
				return;
			}
			// Check if post-script timeout is empty.
			String postScriptTimeoutStr = postScriptTimeoutText.getText();
			if (postScriptTimeoutStr == null || postScriptTimeoutStr.trim().length() == 0) {
				setError(resources.getString("error.preferences.general.post_script_timeout_empty"));
				setPageValid(false);
				return;
			}
			// Validate post-script timeout value.
			try {
				int postScriptTimeout = Integer.parseInt(postScriptTimeoutStr);
				if (postScriptTimeout < MIN_SCRIPTS_TIMEOUT || postScriptTimeout > MAX_SCRIPTS_TIMEOUT) {
					setError(MessageFormat.format(resources.getString("error.preferences.general.post_script_timeout_invalid"), MIN_SCRIPTS_TIMEOUT, MAX_SCRIPTS_TIMEOUT));
					setPageValid(false);
					return;
				}
			} catch (NumberFormatException e) {
				setError(MessageFormat.format(resources.getString("error.preferences.general.post_script_timeout_invalid"), MIN_SCRIPTS_TIMEOUT, MAX_SCRIPTS_TIMEOUT));
				setPageValid(false);
				return;
			}
		}
		// Check the logo path.
		String logoPath = logoPathText.getText();
		// An empty logo path is accepted. A non-empty path must pass isValidLogo.
		if (!logoPath.isEmpty()) {
			if (!isValidLogo(new File(logoPath))) {
				setError(resources.getString("error.preferences.general.logo_path_invalid"));
				setPageValid(false);
				return;
			}
		}
		// Page valid.
		setError(null);
		setPageValid(true);
	}

	/**
	 * Checks if the given file is a valid logo image instance.
	 * 
	 * <p>File extensions <strong>{@value #EXTENSION_JPG}</strong> or <strong>{@value #EXTENSION_PNG}</strong>
	 * are considered to be valid logo images.</p>
	 * 
	 * @param logoFile The logo image file to check.
	 * 
	 * @return <code>true</code> if {@code logoFile} is valid, <code>false</code> otherwise.
	 */
	private boolean isValidLogo(File logoFile) {
		// The suffix check ignores case, so "LOGO.PNG" passes. The path must be an existing
		// regular file, so a directory named "x.png" fails.
		if (logoFile.isFile() && 
				(logoFile.getName().toLowerCase().endsWith(EXTENSION_JPG.substring(1)) || logoFile.getName().toLowerCase().endsWith(EXTENSION_PNG.substring(1))))
			return true;
		return false;
	}
}
