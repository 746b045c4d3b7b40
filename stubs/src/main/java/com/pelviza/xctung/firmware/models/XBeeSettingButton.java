/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): a setting shown as a button that runs a
 * numbered special function of the application.
 */
package com.pelviza.xctung.firmware.models;

/**
 * A button setting.
 */
public class XBeeSettingButton extends AbstractXBeeSetting {

	private final int functionNumber;

	public XBeeSettingButton(String name, String atCommand, String description, int functionNumber,
			XBeeFirmware ownerFirmware) {
		super(name, atCommand, description, null, null, ownerFirmware);
		this.functionNumber = functionNumber;
	}

	public int getFunctionNumber() {
		return functionNumber;
	}
}
