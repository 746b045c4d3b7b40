/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): a setting with a plain value.
 */
package com.pelviza.xctung.firmware.models;

/**
 * A setting holding a plain value.
 */
public class XBeeSettingNoControl extends AbstractXBeeSetting {

	public XBeeSettingNoControl(String name, String atCommand, String description, String currentValue,
			String defaultValue, XBeeFirmware ownerFirmware) {
		super(name, atCommand, description, currentValue, defaultValue, ownerFirmware);
	}
}
