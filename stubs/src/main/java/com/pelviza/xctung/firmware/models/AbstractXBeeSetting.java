/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): one setting of a firmware definition.
 */
package com.pelviza.xctung.firmware.models;

/**
 * An AT setting of a firmware.
 */
public abstract class AbstractXBeeSetting {

	private final String name;
	private final String atCommand;
	private final String description;
	private final String defaultValue;
	private final XBeeFirmware ownerFirmware;
	private final String currentValue;
	private boolean visible = true;

	protected AbstractXBeeSetting(String name, String atCommand, String description, String currentValue,
			String defaultValue, XBeeFirmware ownerFirmware) {
		this.name = name;
		this.atCommand = atCommand;
		this.description = description;
		this.currentValue = currentValue;
		this.defaultValue = defaultValue;
		this.ownerFirmware = ownerFirmware;
	}

	public String getName() {
		return name;
	}

	public String getATCommand() {
		return atCommand;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public XBeeFirmware getOwnerFirmware() {
		return ownerFirmware;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
