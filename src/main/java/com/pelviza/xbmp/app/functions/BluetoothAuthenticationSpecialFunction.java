/*
 * Gathers the Bluetooth salt and the four verifier parts from a profile's settings and opens the
 * authentication viewer command with them. runFunction scans the settings once and maps each AT
 * command, ignoring case, to its variable. It then builds the command parameters: the salt on its
 * own, and the verifier as the V, W, X and Y parts joined in that order. isProfileSetting decides
 * whether the function applies to a profile at all. Commands are created and run through the
 * services the base class takes from the add-on context.
 */
package com.pelviza.xbmp.app.functions;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;

public class BluetoothAuthenticationSpecialFunction extends AbstractSpecialFunction {
	
	// Constants.
	public static final String FUNCTION_NAME = "Bluetooth Authentication";
	public static final String FUNCTION_DESCRIPTION = "Shows the Bluetooth authentication settings (salt and verifier).";
	
	public static final String AT_COMMAND_SALT = "$S";
	public static final String AT_COMMAND_VERIFIER_V = "$V";
	public static final String AT_COMMAND_VERIFIER_W = "$W";
	public static final String AT_COMMAND_VERIFIER_X = "$X";
	public static final String AT_COMMAND_VERIFIER_Y = "$Y";
	
	public static final String BUTTON_CAPTION = "View";
	
	private static final String COMMAND_VIEW_BLE_AUTH = "com.pelviza.xbmp.app.commands.openBluetoothAuth";
	private static final String COMMAND_PARAMETER_SALT = "com.pelviza.xbmp.app.commandParameters.salt";
	private static final String COMMAND_PARAMETER_VERIFIER = "com.pelviza.xbmp.app.commandParameters.verifier";
	
	/**
	 * Bluetooth Authentication special function class constructor.
	 */
	public BluetoothAuthenticationSpecialFunction() {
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
		String salt = null;
		String verifier_v = null;
		String verifier_w = null;
		String verifier_x = null;
		String verifier_y = null;
		
		// Obtain the values of the different settings.
		AbstractXBeeSetting setting;
		Iterator<AbstractXBeeSetting> iterator = functionSettings.iterator();
		while (iterator.hasNext()) {
			setting = iterator.next();
			String command = setting.getATCommand();
			// Settings without an AT command are skipped, since the equalsIgnoreCase calls below
			// would otherwise run on null.
			if (command == null)
				continue;
			if (command.equalsIgnoreCase(AT_COMMAND_SALT))
				salt = setting.getCurrentValue();
			else if (command.equalsIgnoreCase(AT_COMMAND_VERIFIER_V))
				verifier_v = setting.getCurrentValue();
			else if (command.equalsIgnoreCase(AT_COMMAND_VERIFIER_W))
				verifier_w = setting.getCurrentValue();
			else if (command.equalsIgnoreCase(AT_COMMAND_VERIFIER_X))
				verifier_x = setting.getCurrentValue();
			else if (command.equalsIgnoreCase(AT_COMMAND_VERIFIER_Y))
				verifier_y = setting.getCurrentValue();
			// Scanning stops once all five values are found, so a later duplicate is then ignored.
			// A duplicate met before that point overwrites the earlier value.
			if (salt != null && verifier_v != null && verifier_w != null && verifier_x != null && verifier_y != null)
				break;
		}
		
		// Add the salt and verifier as parameters.
		if (isNotEmptyString(salt))
			params.put(COMMAND_PARAMETER_SALT, salt);
		// The verifier is sent only when all four parts are non-empty. For example, V="ab",
		// W="cd", X="", Y="ef" leaves out the verifier, while the salt can still be sent.
		if (isNotEmptyString(verifier_v) && isNotEmptyString(verifier_w) && isNotEmptyString(verifier_x) && isNotEmptyString(verifier_y))
			params.put(COMMAND_PARAMETER_VERIFIER, verifier_v + verifier_w + verifier_x + verifier_y);
		
		// Invoke the command.
		ParameterizedCommand paramCommand = commandService.createCommand(COMMAND_VIEW_BLE_AUTH, params);
		// The handler runs even when params is empty, so the viewer then opens with neither salt
		// nor verifier.
		handlerService.executeHandler(paramCommand);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbmp.app.functions.AbstractSpecialFunction#isProfileSetting(com.pelviza.xctung.firmware.models.XBeeProfile)
	 */
	@Override
	public boolean isProfileSetting(XBeeProfile profile) {
		// Returns true when at least one of the five settings exists in the profile, so a profile
		// that holds only the salt still matches.
		if (profile.getATSetting(AT_COMMAND_SALT) == null && profile.getATSetting(AT_COMMAND_VERIFIER_V) == null
				&& profile.getATSetting(AT_COMMAND_VERIFIER_W) == null && profile.getATSetting(AT_COMMAND_VERIFIER_X) == null
				&& profile.getATSetting(AT_COMMAND_VERIFIER_Y) == null)
			return false;
		return true;
	}
	
	/**
	 * Returns whether the given string is not {@code null} and 
	 * not empty.
	 * 
	 * @param string String to check.
	 * @return {@code true} if the string is neither null nor
	 * 		   empty, {@code false} otherwise.
	 */
	private boolean isNotEmptyString(String string) {
		return (string != null && !string.isEmpty());
	}
}
