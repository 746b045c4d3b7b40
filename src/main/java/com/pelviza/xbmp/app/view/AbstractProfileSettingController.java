package com.pelviza.xbmp.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * Abstract class that is extended and used by all profile editor controllers. It
 * contains the definition of the FXML element common for all profile editor
 * controllers (profile editor and category editor) and the methods to add a new
 * category, a new setting or to know if the current profile/category is a profile
 * setting/category.
 * 
 * @see ProfileCategoryController
 * @see ProfileSettingController
 * @see ProfileEditorController
 *
 */
public abstract class AbstractProfileSettingController {
	
	// Constants.
	protected static final String FXML_CATEGORY =	"/com/pelviza/xbmp/app/view/ProfileCategory.fxml";
	protected static final String FXML_SETTING =	"/com/pelviza/xbmp/app/view/ProfileSetting.fxml";

	// FXML elements.
	@FXML protected VBox settingsBox;
	@FXML protected VBox profileSettingsBox;

	// Variables.
	protected FXMLLoader loader;
	/**
	 * Becomes true once and is never reset by this class.
	 */
	private boolean profileCategory;

	/**
	 * Class constructor. Instantiates a new {@code AbstractProfileSettingController}.
	 */
	protected AbstractProfileSettingController() {
		profileCategory = false;
	}

	/**
	 * Adds a new category to the settings box with the information contained
	 * in the {@code category} object.
	 * 
	 * @param category {@code XBeeCategory} to add.
	 * @param profile {@code XBeeProfile} to which the settings box information
	 *                inside the category is populated.
	 * @param onlyProfileSettings {@code true} to show only profile settings,
	 *                            {@code false} to show all settings.
	 * 
	 * @return The controller of the category just added.
	 * 
	 * @see ProfileCategoryController
	 */
	protected ProfileCategoryController addCategory(XBeeCategory category, XBeeProfile profile,
			boolean onlyProfileSettings) {
		AppLogger.logDebug(String.format("Add category %s of profile %s.", category.getName(),
				profile.getProfileFilePath()), this.getClass());
		// A new loader per call, so each FXML load gets its own node tree and controller.
		loader = new FXMLLoader(getClass().getResource(FXML_CATEGORY));
		// Resources must be set before load() so the FXML can resolve bundle keys.
		loader.setResources(XBMPAddon.getBundle());
		AnchorPane xbeeCategory = null;
		try {
			xbeeCategory = loader.load();
			ProfileCategoryController categoryController = loader.getController();
			categoryController.populateCategory(category, profile, onlyProfileSettings);
			// Sticky: one profile sub-category is enough to mark this category as a profile
			// category.
			if (categoryController.isProfileCategory())
				// Update current category status.
				profileCategory = true;
			// In show-all mode settingsBox must be injected. Only-profile mode checks both boxes
			// for null.
			if (!onlyProfileSettings) // Add the full category to the box.
				settingsBox.getChildren().add(xbeeCategory);
			else {
				if (categoryController.isProfileCategory()) {
					// Add only the category if there is at least one profile
					// setting directly under the category.
					if (settingsBox != null)
						settingsBox.getChildren().add(xbeeCategory);
					// A JavaFX node has one parent. If both boxes exist, this second add moves the
					// node out of settingsBox.
					if (profileSettingsBox != null)
						profileSettingsBox.getChildren().add(xbeeCategory);
				}
			}
			return categoryController;
		} catch (IOException e) { AppLogger.logError(e.getMessage(), e, this.getClass()); }
		// Reached only after a load failure, which has already been logged.
		return null;
	}

	/**
	 * Adds a new setting to the settings box with the information contained in
	 * the {@code setting} object.
	 * 
	 * @param setting {@code AbstractXBeeSetting} to be added.
	 * @param profile {@code XBeeProfile} to which the setting box information
	 *                inside the category is populated.
	 * @param onlyProfileSetting {@code true} to show only in profile settings,
	 *                           {@code false} to show all settings.
	 * 
	 * @see ProfileSettingController
	 */
	protected void addSetting(AbstractXBeeSetting setting, XBeeProfile profile,
			boolean onlyProfileSetting) {
		AppLogger.logDebug(String.format("Add setting %s of profile %s.", setting.getName(),
				profile.getProfileFilePath()), this.getClass());
		loader = new FXMLLoader(getClass().getResource(FXML_SETTING));
		loader.setResources(XBMPAddon.getBundle());
		AnchorPane xbeeSetting = null;
		try {
			xbeeSetting = loader.load();
			ProfileSettingController settingController = loader.<ProfileSettingController>getController();
			settingController.setSetting(setting, profile);
			// Sticky, like the category flag. A setting marks its containing category.
			if (settingController.isProfileSetting()) {
				// Update current category status.
				profileCategory = true;
			}
			// Equivalent to: not only-profile mode, or the setting is a profile setting.
			if (!(onlyProfileSetting) || (onlyProfileSetting && settingController.isProfileSetting()))
				settingsBox.getChildren().add(xbeeSetting);
		} catch (IOException e) { AppLogger.logError(e.getMessage(), e, this.getClass()); }
	}

	/**
	 * Returns whether this category contains at least one profile setting directly
	 * under it or not.
	 * 
	 * @return {@code true} if the category contains profile settings, {@code false}
	 *          otherwise.
	 */
	public boolean isProfileCategory() {
		return profileCategory;
	}
}
