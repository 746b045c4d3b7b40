/*
 * Takes the current value of the FK setting from a profile and hands it to the file-system public
 * key viewer command. runFunction stops at the first setting whose AT command equals FK, ignoring
 * case. It stores that value under the public key parameter and runs the command through the
 * services the base class obtained. isProfileSetting reports whether the profile has an FK setting
 * at all.
 */
package com.pelviza.xbmp.app.functions;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;

public class FileSystemPublicKeyConfigSpecialFunction extends AbstractSpecialFunction {

	// Constants.
	public static final String FUNCTION_NAME = "File System Public Key Configuration";
	public static final String FUNCTION_DESCRIPTION = "Configures the Public Key setting using the contents of a valid PEM file.";
	
	public static final String AT_COMMAND_PUBLIC_KEY = "FK";
	
	public static final String BUTTON_CAPTION = "View";
	
	private static final String COMMAND_VIEW_PUBLIC_KEY = "com.pelviza.xbmp.app.commands.openFsPublicKey";
	private static final String COMMAND_PARAMETER_PUBLIC_KEY = "com.pelviza.xbmp.app.commandParameters.publicKey";
	
	/**
	 * File System Public Key Configuration special function class constructor.
	 */
	public FileSystemPublicKeyConfigSpecialFunction() {
		super(FUNCTION_NAME, FUNCTION_DESCRIPTION);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbmp.app.functions.AbstractSpecialFunction#getButtonCaption()
	 */
	@Override
	public String getButtonCaption() {
		return BUTTON_CAPTION;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbmp.app.functions.AbstractSpecialFunction#runFunction(java.util.List)
	 */
	@Override
	public void runFunction(List<AbstractXBeeSetting> functionSettings) {
		Map<String, String> params = new HashMap<String, String>();
		
		// Obtain the values of the different settings.
		AbstractXBeeSetting setting;
		Iterator<AbstractXBeeSetting> iterator = functionSettings.iterator();
		while (iterator.hasNext()) {
			setting = iterator.next();
			String command = setting.getATCommand();
			if (command == null)
				continue;
			// Only the first FK setting is used; the break means any later one is never read.
			if (command.equalsIgnoreCase(AT_COMMAND_PUBLIC_KEY)) {
				params.put(COMMAND_PARAMETER_PUBLIC_KEY, setting.getCurrentValue());
				break;
			}
		}
		
		// Invoke the command.
		ParameterizedCommand paramCommand = commandService.createCommand(COMMAND_VIEW_PUBLIC_KEY, params);
		handlerService.executeHandler(paramCommand);		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbmp.app.functions.AbstractSpecialFunction#isProfileSetting(com.pelviza.xctung.firmware.models.XBeeProfile)
	 */
	@Override
	public boolean isProfileSetting(XBeeProfile profile) {
		if (profile.getATSetting(AT_COMMAND_PUBLIC_KEY) != null)
			return true;
		return false;
	}
}
