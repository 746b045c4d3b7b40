/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): a firmware definition as
 * XMLFirmwareParser reads it.
 */
package com.pelviza.xctung.firmware.models;

import com.pelviza.xbee.models.XBeeProtocol;

import java.util.ArrayList;

/**
 * A radio firmware with its settings.
 */
public class XBeeFirmware {

	private final String familyName;
	private final String function;
	private final String firmwareVersion;
	private final String hardwareVersion;
	private final String bootloaderVersion;
	private final String modemVersion;
	private final boolean modemVersionInRegexFormat;
	private final XBeeProtocol protocol;
	private final ArrayList<XBeeCategory> categories = new ArrayList<>();

	public XBeeFirmware(String familyName, String function, String firmwareVersion, String hardwareVersion,
			String bootloaderVersion, String modemVersion, boolean modemVersionInRegexFormat, XBeeProtocol protocol) {
		this.familyName = familyName;
		this.function = function;
		this.firmwareVersion = firmwareVersion;
		this.hardwareVersion = hardwareVersion;
		this.bootloaderVersion = bootloaderVersion;
		this.modemVersion = modemVersion;
		this.modemVersionInRegexFormat = modemVersionInRegexFormat;
		this.protocol = protocol;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getFunction() {
		return function;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public String getBootloaderVersion() {
		return bootloaderVersion;
	}

	public String getModemVersion() {
		return modemVersion;
	}

	public boolean isModemVersionInRegexFormat() {
		return modemVersionInRegexFormat;
	}

	public XBeeProtocol getProtocol() {
		return protocol;
	}

	public ArrayList<XBeeCategory> getCategories() {
		return categories;
	}

	/**
	 * Returns every setting of every category, in definition order.
	 *
	 * @return The settings.
	 */
	public ArrayList<AbstractXBeeSetting> getAtSettings() {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		for (XBeeCategory category : categories)
			collect(category, settings);
		return settings;
	}

	private static void collect(XBeeCategory category, ArrayList<AbstractXBeeSetting> settings) {
		settings.addAll(category.getSettings());
		for (XBeeCategory child : category.getCategories())
			collect(child, settings);
	}
}
