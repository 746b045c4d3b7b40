/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): a profile unzipped by ZIPProfileParser.
 */
package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XBee profile: a firmware, the values of some of its settings and the files to program with it.
 */
public class XBeeProfile {

	/**
	 * A suffix unique to this run, for the names of the temporary folders.
	 */
	public static final String DATE_SUFFIX = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()); //$NON-NLS-1$

	private static final String RADIO_FIRMWARE_FOLDER = "radio_fw"; //$NON-NLS-1$

	private final String profileFilePath;
	private final File folder;
	private final String description;
	private final String firmwareFile;
	private final FlashFirmwareAction flashAction;
	private final boolean resetSettings;
	private final Map<String, String> settings = new LinkedHashMap<>();
	private String fileSystemPath;
	private String modemFirmwarePath;
	private String preScriptCommand;
	private String preScriptTimeout;
	private String preScriptPath;
	private String postScriptCommand;
	private String postScriptTimeout;
	private String postScriptPath;

	protected XBeeProfile(String profileFilePath, File folder, String description, String firmwareFile,
			FlashFirmwareAction flashAction, boolean resetSettings) {
		this.profileFilePath = profileFilePath;
		this.folder = folder;
		this.description = description;
		this.firmwareFile = firmwareFile;
		this.flashAction = flashAction;
		this.resetSettings = resetSettings;
	}

	/**
	 * Sets the attached folders and scripts, paths inside the unzipped profile.
	 */
	protected void setAttachments(String fileSystemPath, String modemFirmwarePath, String[] preScript, String[] postScript) {
		this.fileSystemPath = fileSystemPath;
		this.modemFirmwarePath = modemFirmwarePath;
		if (preScript != null) {
			preScriptCommand = preScript[0];
			preScriptTimeout = preScript[1];
			preScriptPath = preScript[2];
		}
		if (postScript != null) {
			postScriptCommand = postScript[0];
			postScriptTimeout = postScript[1];
			postScriptPath = postScript[2];
		}
	}

	protected Map<String, String> getSettings() {
		return settings;
	}

	public String getProfileFilePath() {
		return profileFilePath;
	}

	public String getDescription() {
		return description;
	}

	public String getFirmwareFile() {
		return firmwareFile;
	}

	public FlashFirmwareAction getFlashRadioFirmwareAction() {
		return flashAction;
	}

	public boolean shouldResetSettings() {
		return resetSettings;
	}

	public String getAttachedFileSystemPath() {
		return fileSystemPath;
	}

	public String getPreScriptCommand() {
		return preScriptCommand;
	}

	public String getPreScriptTimeout() {
		return preScriptTimeout;
	}

	public String getAttachedPreScriptPath() {
		return preScriptPath;
	}

	public String getPostScriptCommand() {
		return postScriptCommand;
	}

	public String getPostScriptTimeout() {
		return postScriptTimeout;
	}

	public String getAttachedPostScriptPath() {
		return postScriptPath;
	}

	/**
	 * Returns whether the profile carries cellular modem firmware files.
	 *
	 * @return Whether there are modem firmware files.
	 */
	public boolean hasCellularModemFirmware() {
		return !getAttachedModemFirmwarePaths().isEmpty();
	}

	/**
	 * Returns the modem firmware files of the profile.
	 *
	 * @return Their paths.
	 */
	public List<String> getAttachedModemFirmwarePaths() {
		List<String> paths = new ArrayList<>();
		File[] files = modemFirmwarePath == null ? null : new File(modemFirmwarePath).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile())
					paths.add(file.getAbsolutePath());
			}
		}
		return paths;
	}

	/**
	 * Returns the setting the profile gives a value to.
	 *
	 * @param atCommand The AT command.
	 * @return The setting, {@code null} if the profile doesn't set it.
	 */
	public AbstractXBeeSetting getATSetting(String atCommand) {
		String value = getATSettingValue(atCommand);
		return value == null ? null : new XBeeSettingNoControl(atCommand, atCommand, null, value, null, null);
	}

	/**
	 * Returns the value the profile gives to a setting.
	 *
	 * @param atCommand The AT command.
	 * @return The value, {@code null} if the profile doesn't set it.
	 */
	public String getATSettingValue(String atCommand) {
		if (atCommand == null)
			return null;
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(atCommand))
				return entry.getValue();
		}
		return null;
	}

	/**
	 * Parses the firmware of the profile.
	 *
	 * @return The firmware.
	 * @throws ParsingException If the firmware definition can't be read.
	 */
	public XBeeFirmware getXBeeFirmware() throws ParsingException {
		ArrayList<XBeeFirmware> firmwares = XMLFirmwareParser.parseFile(
				new File(new File(folder, RADIO_FIRMWARE_FOLDER), firmwareFile), true);
		if (firmwares.isEmpty())
			throw new ParsingException("The profile firmware definition is empty."); //$NON-NLS-1$
		return firmwares.get(0);
	}

	/**
	 * Returns the settings of the firmware the profile sets, each with the profile value.
	 *
	 * @param profile The profile.
	 * @param firmware The firmware of the profile.
	 * @return The settings, in profile order.
	 * @throws ParsingException If the profile sets a setting the firmware doesn't have.
	 */
	public static ArrayList<AbstractXBeeSetting> getATSettingsFromProfile(XBeeProfile profile, XBeeFirmware firmware)
			throws ParsingException {
		ArrayList<AbstractXBeeSetting> result = new ArrayList<>();
		List<AbstractXBeeSetting> firmwareSettings = firmware.getAtSettings();
		for (Map.Entry<String, String> entry : profile.settings.entrySet()) {
			AbstractXBeeSetting match = null;
			for (AbstractXBeeSetting setting : firmwareSettings) {
				if (entry.getKey().equalsIgnoreCase(setting.getATCommand())) {
					match = setting;
					break;
				}
			}
			if (match == null)
				throw new ParsingException("The firmware has no setting " + entry.getKey() + "."); //$NON-NLS-1$ //$NON-NLS-2$
			XBeeSettingNoControl copy = new XBeeSettingNoControl(match.getName(), match.getATCommand(),
					match.getDescription(), entry.getValue(), match.getDefaultValue(), firmware);
			copy.setVisible(match.isVisible());
			result.add(copy);
		}
		return result;
	}
}
