package com.pelviza.xbmp.app.functions;

import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.util.List;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;

/**
 * Base for the functions offered on the Special Functions widget. Subclasses collect the values of
 * their AT settings and pass them as parameters to a workbench command.
 */
public abstract class AbstractSpecialFunction {
	
	// Variables.
	protected String name;
	protected String description;
	
	protected ECommandService commandService;
	protected EHandlerService handlerService;

	/**
	 * Abstract class constructor.
	 * 
	 * @param name Function name.
	 * @param description Function description.
	 */
	public AbstractSpecialFunction(String name, String description) {
		this.name = name;
		this.description = description;
		// Both services are looked up once, here, from the XBMPAddon context, and every later run
		// of the function reuses them.
		commandService = XBMPAddon.getEclipseContext().get(ECommandService.class);
		handlerService = XBMPAddon.getEclipseContext().get(EHandlerService.class);
	}
	
	/**
	 * Returns the name of the function.
	 * 
	 * @return The name of the function.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the description of the function.
	 * 
	 * @return The description of the function.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the caption of the function button which is 
	 * displayed on the Special Functions widget.
	 * 
	 * @return The caption of the function button.
	 */
	public abstract String getButtonCaption();
	
	/**
	 * Runs the abstract special function with the given settings.
	 * 
	 * <p>Note that the function settings are not validated prior to
	 * run the special function so functions have to make sure that 
	 * they contain at least the AT commands they are looking for.</p>
	 * 
	 * @param functionSettings The list of function AT commands settings.
	 */
	public abstract void runFunction(List<AbstractXBeeSetting> functionSettings);
	
	/**
	 * Checks if the given XBee profile matches the settings the function is looking for.
	 * 
	 * For example, the Bluetooth Authentication special function checks the existence 
	 * of any of the AT commands '$S', '$V', '$W', '$X' and '$Y'.
	 * 
	 * @param profile XBee profile to check.
	 * @return {@code true} if the XBee profile matches the function settings, 
	 *         {@code false} otherwise.
	 */
	public abstract boolean isProfileSetting(XBeeProfile profile);
}
