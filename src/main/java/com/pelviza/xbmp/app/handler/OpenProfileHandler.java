/*
 * Chooses a profile file and announces it. A path passed as a command parameter is used directly;
 * otherwise a file chooser filtered to .xpro files opens over the main window. A chosen file is
 * sent synchronously on the profile-selected topic, added to the recent-profile preferences when
 * it exists, and returned. The command is disabled while a process is running.
 */
package com.pelviza.xbmp.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.EventConstants;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.GeneralPreferencesManager;

import java.io.File;
import java.util.HashMap;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * This class opens a FileChooser to select a profile file to be loaded.
 */
public class OpenProfileHandler {	

	// Constants
	private static final String EXTENSION_XPRO = "*.xpro";

	@Execute
	public File execute(@Optional @Named("com.pelviza.xbmp.app.commandParameters.profilePath") String path,
			IEventBroker eventBroker, MWindow modelWindow) {		
		File selectedProfile = null;

		// Show the File Chooser. Filter the profile to only ones with .xpro extension
		if (path != null) {
			// A parameter path is not checked for existence here. The event is still sent for a
			// missing file, but the file is not added to the recent list.
			selectedProfile = new File(path);
		} else {
			WWindow<Stage> widget = (WWindow<Stage>) modelWindow.getWidget();
			if (widget == null)
				return null;

			Stage stage = widget.getWidget();
			if (stage == null)
				return null;

			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(XBMPAddon.getBundle().getString("command.open_profile"));
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(XBMPAddon.getBundle().getString("profile.filter_xpro"), EXTENSION_XPRO));

			// Show the open dialog window
			AppLogger.logInfo("FileChooser generated to select a Profile.", getClass());
			// The dialog returns null when the user cancels, which ends the method without sending
			// an event.
			selectedProfile = fileChooser.showOpenDialog(stage.getScene().getWindow());
		}

		HashMap<String,File> profileToOpen = new HashMap<>();
		profileToOpen.put(EventConstants.TOPIC_PROPERTY_FILE, selectedProfile);
		if (selectedProfile != null) {
			// If a profile was selected, load it
			// Launch the open profile event job
			eventBroker.send(EventConstants.TOPIC_PROFILE_SELECTED, profileToOpen);
			AppLogger.logInfo(String.format("Profile selected: %s.", selectedProfile.getAbsolutePath()), getClass());

			if (selectedProfile.exists()){
				// The stored string is getPath, not the absolute path. It later becomes a
				// recent-menu label and is checked with new File in LoadRecentProfileHandler.
				GeneralPreferencesManager.addLastProfilePath(selectedProfile.getPath());
			}
			return selectedProfile;
		}
		
		return null;
	}

	@CanExecute
	public boolean canExecute() {
		return !XBMPAddon.isProcessRunning();
	}
}
