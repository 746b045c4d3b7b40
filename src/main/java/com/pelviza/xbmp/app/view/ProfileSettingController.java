package com.pelviza.xbmp.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.functions.AbstractSpecialFunction;
import com.pelviza.xbmp.app.functions.SpecialFunction;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

/**
 * This class is in charge of controlling the profile or firmware setting for
 * the profile editor and viewer and firmware information dialogs.
 */
public class ProfileSettingController {

	// Constants.
	private static final int DESCRIPTION_HEIGHT = 100;

	private static final String STYLE_SETTING_DEFAULT = "setting-default";
	private static final String STYLE_SETTING_MODIFIED = "setting-modified";

	// Variables.
	@FXML
	private ScrollPane descriptionPane;
	@FXML
	private ImageView descriptionIcon;
	@FXML
	private Label idLabel;
	@FXML
	private Label nameLabel;
	@FXML
	private Label descriptionTitleLabel;
	@FXML
	private Label descriptionLabel;
	@FXML
	private TextField valueText;
	@FXML
	private Button valueButton;
	@FXML
	private HBox settingBox;

	/**
	 * Tracks the state the next press reverses. It is flipped as soon as the animation starts, not
	 * when it ends.
	 */
	private boolean descriptionExpanded = false;

	private boolean profileSetting = false;

	private AbstractSpecialFunction specialFunction;
	private XBeeProfile profile;
	private AbstractXBeeSetting setting;

	/**
	 * Initializes the UI components.
	 */
	@FXML
	public void initialize() {
		// Set name label maximum width to 40% of the setting box.
		nameLabel.prefWidthProperty().bind(settingBox.widthProperty().divide(2.5));
		// Set width of the description label to the width of the pane, without the
		// scroll-bar.
		descriptionLabel.prefWidthProperty().bind(descriptionPane.widthProperty().subtract(25));
	}

	/**
	 * Handles the event triggered when the description icon is pressed.
	 */
	@FXML
	public void handleDescriptionButtonPressed() {
		AppLogger.logDebug("Show/hide setting description button pressed.", getClass());

		// Disable the icon to avoid multiple animations.
		descriptionIcon.setDisable(true);

		// Collapsing animates to a height of 0 and expanding to DESCRIPTION_HEIGHT (100). Flipping
		// the flag here makes the next press go the other way.
		KeyValue keyValue;
		if (descriptionExpanded) {
			keyValue = new KeyValue(descriptionPane.prefHeightProperty(), 0);
			descriptionExpanded = false;
		} else {
			keyValue = new KeyValue(descriptionPane.prefHeightProperty(), DESCRIPTION_HEIGHT);
			descriptionExpanded = true;
		}

		// Create a new timeline to animate the description height.
		Timeline timeline = new Timeline();
		// The timeline plays forward once, so the finish handler runs exactly once per press and
		// re-enables the icon.
		timeline.setCycleCount(1);
		timeline.setAutoReverse(false);

		// Animation duration in milliseconds.
		Duration duration = Duration.millis(200);

		// When finished, active back the icon button.
		timeline.setOnFinished(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent e) {
				descriptionIcon.setDisable(false);
			}
		});

		// Update the timeline.
		KeyFrame frame = new KeyFrame(duration, keyValue);
		timeline.getKeyFrames().add(frame);
		// Play the timeline.
		timeline.play();
	}

	/**
	 * Handles the event triggered when the special function button is pressed.
	 */
	@FXML
	public void handleSpecialFunctionPressed() {
		// Run the special function.
		if (specialFunction != null)
			specialFunction.runFunction(getFinalSettings());
	}

	/**
	 * Returns the final version of the settings according to the current
	 * configuration. This method is only used when the setting is a Special Function
	 * to trigger the function's operation action, since it is necessary to have the
	 * up-to-date value of the settings in order to perform the action.
	 * 
	 * @return The current list of settings.
	 */
	private List<AbstractXBeeSetting> getFinalSettings() {
		// Holds the AT command of every entry in finalSettings, so each command is added at most
		// once.
		List<AbstractXBeeSetting> finalSettings = new ArrayList<AbstractXBeeSetting>();
		List<String> finalSettingsCommands = new ArrayList<String>();

		// If the profile cannot be parsed, this stays empty and every entry falls back to the
		// firmware setting.
		List<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		try {
			settings = XBeeProfile.getATSettingsFromProfile(profile, setting.getOwnerFirmware());
		} catch (ParsingException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}

		// Go through the firmware settings, taking the profile value of each one if
		// the profile defines it.
		String profileSetCmd = "";
		String firmwareSetCmd = "";
		// The result follows firmware order, with one entry per command. A profile value replaces
		// the firmware one. For example, firmware [ID, CH, ID] with profile [CH] gives [ID
		// (firmware), CH (profile)].
		for (AbstractXBeeSetting firmwareSetting : setting.getOwnerFirmware().getAtSettings()) {
			firmwareSetCmd = firmwareSetting.getATCommand();
			if (firmwareSetCmd == null)
				continue;
			// When the firmware lists a command more than once, only its first occurrence is used.
			if (finalSettingsCommands.contains(firmwareSetCmd))
				continue;

			// Search the profile settings for this firmware setting.
			for (AbstractXBeeSetting profileSetting : settings) {
				profileSetCmd = profileSetting.getATCommand();
				// Only the first profile setting with a matching command is taken.
				if (profileSetCmd != null && profileSetCmd.equals(firmwareSetCmd) && !finalSettingsCommands.contains(profileSetCmd)) {
					finalSettings.add(profileSetting);
					finalSettingsCommands.add(profileSetCmd);
					break;
				}
			}

			// If the firmware setting was not found in the profile settings, add it to the final settings list.
			if (!finalSettingsCommands.contains(firmwareSetCmd)) {
				// Firmware settings are added as they are, so their own values are used for
				// commands the profile does not define.
				finalSettings.add(firmwareSetting);
				finalSettingsCommands.add(firmwareSetCmd);
			}
		}

		return finalSettings;
	}

	/**
	 * Sets the AT setting to display in the view.
	 * 
	 * @param atSetting       The AT setting to display in the view.
	 * @param profile         The current profile data of the profile editor or
	 *                        viewer view.
	 */
	public void setSetting(AbstractXBeeSetting atSetting, XBeeProfile profile) {
		this.profile = profile;
		this.setting = atSetting;
		// Set setting information.
		idLabel.setText(atSetting.getATCommand());
		nameLabel.setText(atSetting.getName());
		// The default value is only shown for settings with an AT command. Otherwise an empty
		// string fills the message pattern.
		descriptionTitleLabel.setText(
				MessageFormat.format(XBMPAddon.getBundle().getString("profile.default_value"),
						atSetting.getATCommand() != null ? atSetting.getDefaultValue() : ""));
		// Set setting description.
		descriptionLabel.setText(atSetting.getDescription());

		// Hide value controls.
		valueText.setVisible(false);
		valueButton.setVisible(false);

		// Check if setting is a special function type.
		if (atSetting instanceof XBeeSettingButton) {
			// An unknown function number gives null here. The button then stays hidden and
			// pressing it does nothing.
			specialFunction = SpecialFunction.get(((XBeeSettingButton) atSetting).getFunctionNumber());
			if (specialFunction != null) {
				// Retrieve if the setting is profile setting.
				profileSetting = specialFunction.isProfileSetting(profile);
				valueButton.setText(specialFunction.getButtonCaption());
				valueButton.setVisible(true);
			}
		} else {
			// Show the value text.
			valueText.setVisible(true);

			// Update the displayed value for default settings.
			String settingValue = profile.getATSettingValue(atSetting.getATCommand());
			// A value stored in the profile takes precedence over the firmware's current value.
			// Only a profile value marks the setting as modified.
			valueText.setText(settingValue != null ? settingValue : atSetting.getCurrentValue());
			if (settingValue != null)
				profileSetting = true;
		}

		// Remove the current style for default settings.
		if (isProfileSetting()) {
			// Display modified style.
			settingBox.getStyleClass().remove(STYLE_SETTING_DEFAULT);
			// The default class is removed first so both styles never apply at the same time.
			settingBox.getStyleClass().add(STYLE_SETTING_MODIFIED);
		}
	}

	/**
	 * Returns whether this setting is a profile or firmware setting.
	 * 
	 * @return {@code true} if this setting is a profile setting, {@code false}
	 *         otherwise.
	 */
	public boolean isProfileSetting() {
		return profileSetting;
	}
}
