/*
 * Handles clicks on the dynamic recent-profile menu items. It re-dispatches the open-profile
 * command with the item's label as the profile path parameter, so the open-profile handler
 * receives a path and skips its file chooser.
 */
package com.pelviza.xbmp.app.handler;

import com.pelviza.xbmp.app.addon.XBMPAddon;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;

/**
 * This class is a handler for load recent profile command.
 */
public class LoadRecentProfileHandler {

	private static final String COMMAND_LOAD_PROFILE = "com.pelviza.xbmp.app.commands.openProfile";
	
	private static final String COMMAND_PARAMETER_PROFILE_PATH = "com.pelviza.xbmp.app.commandParameters.profilePath";

	@Execute
	public void execute(MDirectMenuItem directMenu, ECommandService commandService, EHandlerService handlerService) {
		// Validate parameters
		if (directMenu == null)		
			return;

		// The key must match the @Named path parameter of the open-profile handler.
		Map<String, String> parameters = new HashMap<String, String>();

		// The menu item label holds the profile path.
		String menuParameterProfile = directMenu.getLabel();
		parameters.put(COMMAND_PARAMETER_PROFILE_PATH, menuParameterProfile);

		ParameterizedCommand command = commandService.createCommand(COMMAND_LOAD_PROFILE, parameters);
		handlerService.executeHandler(command);
	}

	@CanExecute
	public boolean canExecute(MDirectMenuItem directMenu) {
		if (directMenu == null)
			return false;

		// An item is enabled only while no process is running and the file named by its label
		// still exists. A deleted or moved profile leaves its entry disabled.
		if (!XBMPAddon.isProcessRunning()) {
			File f = new File(directMenu.getLabel());
			return f.exists();
		}
		
		return false;
	}
}
