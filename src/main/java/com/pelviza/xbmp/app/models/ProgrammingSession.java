package com.pelviza.xbmp.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Represents a programming session that contains the profile data and the
 * programming registries of the modules.
 */
public class ProgrammingSession {
	
	// Constants.
	private static final String MODEM_FW_FILE_PREFIX = "fw_";
	
	// Attributes.
	private XBeeProfile profile;
	/**
	 * Stays null when the session is built from a ProfileData, as does profile.
	 */
	private XBeeFirmware firmware;
	private Date startTime;
	private Date endTime;
	/**
	 * Both times are stored as passed to endSession or the setters. This class does not compute
	 * them or fix their unit.
	 */
	private long totalTime;
	private long timePerModule;
	private List<ProgrammingRegistry> registry;
	/**
	 * False from construction until endSession, and reset by startSession.
	 */
	private boolean isFinished = false;
	/**
	 * Defaults to true. This class only stores the flag.
	 */
	private boolean saveDataWhenFinished = true;

	private ProfileData profileData;

	/**
	 * Class constructor. Instantiates a new {@code ProgrammingSession} object 
	 * with the given parameter.
	 *
	 * @param profile The XBee Profile.
	 *
	 * @throws NullPointerException If the profile is null.
	 * @throws IllegalArgumentException If any problem occur obtaining the 
	 * 									{@code XBeeFirmware} object from the 
	 * 									{@code XBeeProfile}.
	 * @throws ParsingException if the profile firmware file is invalid.
	 * 
	 * @see XBeeProfile
	 */
	public ProgrammingSession(XBeeProfile profile) throws ParsingException {
		super();

		// Checked first, so a null profile fails before any firmware file is read.
		if (profile == null)
			throw new NullPointerException(XBMPAddon.getBundle().getString("error.profile_null"));

		this.profile = profile;

		// Parse errors propagate as ParsingException. An empty parse result turns into
		// IllegalArgumentException below.
		XBeeFirmware firmware = getFirmware(profile);
		if (firmware == null)
			throw new IllegalArgumentException(XBMPAddon.getBundle().getString("error.firmware_invalid"));

		this.firmware = firmware;

		// Null timeouts become empty strings so ProfileData always gets text. Other profile values
		// pass through even when null.
		String preScriptTimeout = "";
		if(profile.getPreScriptTimeout() != null)
			preScriptTimeout = profile.getPreScriptTimeout();
		String postScriptTimeout = "";
		if(profile.getPostScriptTimeout() != null)
			postScriptTimeout = profile.getPostScriptTimeout();

		// May be null when the profile has no cellular modem firmware or no attached file matches.
		String modemVersion = getModemVersion(profile);

		// Settings are resolved here against the parsed firmware, so getProfileSettings later
		// reflects the profile as loaded.
		profileData = new ProfileData(profile.getProfileFilePath(),
				firmware.getFamilyName() + " - " + firmware.getFunction() + " - " + firmware.getFirmwareVersion(),
				firmware.getHardwareVersion(), profile.getDescription(), 
				profile.getFlashRadioFirmwareAction(), profile.shouldResetSettings(),
				firmware.getBootloaderVersion(), modemVersion, profile.getAttachedFileSystemPath(),
				profile.getPreScriptCommand(), preScriptTimeout, profile.getAttachedPreScriptPath(),
				profile.getPostScriptCommand(), postScriptTimeout, profile.getAttachedPostScriptPath(),
				XBeeProfile.getATSettingsFromProfile(profile, firmware));

		// The registry always starts empty.
		this.registry = new ArrayList<>();
	}

	/**
	 * Class constructor. Instantiates a new {@code ProgrammingSession} object 
	 * with the given parameter.
	 *
	 * @param profileData The profile data to be included in the new programming session.
	 *
	 * @see ProfileData
	 */
	public ProgrammingSession(ProfileData profileData) {
		super();

		// Profile and firmware stay null here. The start and end log lines are skipped, and the
		// XBee getters return null. getProfileSettings needs a non-null profileData.
		this.profileData = profileData;
		this.registry = new ArrayList<>();
	}

	/**
	 * This method is called before start programming XBee modules.
	 */
	public void startSession() {
		// Starting again discards all previous registries and timing from this session.
		isFinished = false;
		if (profile != null)
			AppLogger.logDebug(String.format("Start session for profile: %s.", profile.getProfileFilePath()), getClass());
		startTime = new Date();
		// endTime stays null until endSession is called.
		endTime = null;
		totalTime = 0;
		timePerModule = 0;
		registry.clear();
	}

	/**
	 * This method is called after when finishes programming XBee modules.
	 * 
	 * @param totalTime The total time spent programming the XBee modules.
	 * @param timePerModule The time spent programming the XBee modules.
	 */
	public void endSession(long totalTime, long timePerModule) {
		if (profile != null)
			AppLogger.logDebug(String.format("End session for profile: %s.", profile.getProfileFilePath()), getClass());
		// Takes the totals from the caller. They are not derived from startTime and endTime.
		this.timePerModule = timePerModule;
		this.endTime = new Date();
		this.totalTime = totalTime;
		this.isFinished = true;
	}

	/**
	 * Adds a new {@code ProgrammingRegistry} to the programming session.
	 *
	 * @param registry The registry to add.
	 */
	public void addRegistry(ProgrammingRegistry registry) {
		// No duplicate check is made. The same registry added twice counts twice.
		this.registry.add(registry);
	}

	/**
	 * Returns the complete registry list.
	 *
	 * @return The complete registry list.
	 * 
	 * @see ProgrammingRegistry
	 */
	public List<ProgrammingRegistry> getRegistry() {
		// This is the live list, so changes made by callers affect every count.
		return registry;
	}

	/**
	 * Sets the registry list.
	 *
	 * @param registry The registry list.
	 * 
	 * @see ProgrammingRegistry
	 */
	public void setRegistry(List<ProgrammingRegistry> registry) {
		this.registry = registry;
	}
	
	/**
	 * Returns the number of registries in this session (the number of modules 
	 * programmed).
	 * 
	 * @return The number of registries in this session.
	 */
	public int getNumberOfModules() {
		// Counts every registry whatever its status.
		return registry.size();
	}
	
	/**
	 * Returns the number of successful programmed modules.
	 * 
	 * @return The number of successful programmed modules.
	 */
	public int getNumberOfSuccesses() {
		// With 5 registries where 3 succeed, 1 fails and 1 is in progress, this returns 3 and the
		// error count is 1. The two counts need not add up to the module count.
		int successes = 0;
		for (ProgrammingRegistry register : registry) {
			if (register.getStatus() == ProgrammingStatus.SUCCESS)
				successes++;
		}
		return successes;
	}
	
	/**
	 * Returns the number of modules that failed the programming process.
	 * 
	 * @return The number of modules that failed the programming process.
	 */
	public int getNumberOfErrors() {
		int errors = 0;
		for (ProgrammingRegistry register : registry) {
			if (register.getStatus() == ProgrammingStatus.ERROR)
				errors++;
		}
		return errors;
	}

	/**
	 * Returns the associated XBee Profile.
	 *
	 * @return The associated XBee Profile.
	 * 
	 * @see XBeeProfile
	 */
	public XBeeProfile getXBeeProfile() {
		return profile;
	}

	/**
	 * Returns the associated XBee Firmware.
	 *
	 * @return The associated XBee Firmware.
	 * 
	 * @see XBeeFirmware
	 */
	public XBeeFirmware getXBeeFirmware() {
		return firmware;
	}

	/**
	 * Returns the protocol of the session's firmware.
	 *
	 * @return The protocol, {@link XBeeProtocol#UNKNOWN} for a session built from a {@code ProfileData}.
	 */
	public XBeeProtocol getXBeeProtocol() {
		if (firmware == null)
			return XBeeProtocol.UNKNOWN;
		return firmware.getProtocol();
	}

	/**
	 * Returns the profile data.
	 *
	 * @return The profile data.
	 */
	public ProfileData getProfileData() {
		return profileData;
	}

	/**
	 * Returns the session start time.
	 * 
	 * @return The session start time.
	 * 
	 * @see Date
	 */
	public Date getStartTime() {
		return startTime;
	}
	
	/**
	 * Sets the given start time for the session.
	 * 
	 * @param startTime The start time to set.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * Returns the session end time.
	 * 
	 * @return The session end time.
	 * 
	 * @see Date
	 */
	public Date getEndTime() {
		return endTime;
	}
	
	/**
	 * Sets the given end time for the session.
	 * 
	 * @param endTime The end time to set.
	 */
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * Returns the total time programming the XBee modules.
	 * 
	 * @return The total time programming the XBee modules.
	 */
	public long getTotalTime() {
		return totalTime;
	}
	
	/**
	 * Sets the total time used to programming the XBee modules.
	 *
	 * @param totalTime the total time programming the XBee modules to set. 
	 */
	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
	
	/**
	 * Returns the time spent programming the XBee modules.
	 * 
	 * @return The time spent programming the XBee modules.
	 */
	public long getTimePerModule() {
		return timePerModule;
	}
	
	/**
	 * Sets the  time spent programming the XBee modules.
	 *
	 * @param timePerModule the time spent programming the XBee modules to set. 
	 */
	public void setTimePerModule(long timePerModule) {
		this.timePerModule = timePerModule;
	}

	/**
	 * Returns whether the session is finished.
	 * 
	 * @return {@code true} if the session is finished, {@code false} otherwise.
	 */
	public boolean isFinished() {
		return isFinished;
	}

	/**
	 * Sets whether the session data should be saved once it is finished.
	 *
	 * @param saveDataWhenFinished {@code true} if the session data should be saved 
	 * 							   when session is finished, {@code false} otherwise.
	 */
	public void setSaveDataWhenFinished(boolean saveDataWhenFinished) {
		this.saveDataWhenFinished = saveDataWhenFinished;
	}

	/**
	 * Returns whether the session data should be saved once it is finished.
	 *
	 * @return {@code true} if the session data should be saved when it is finished, 
	 * 		   {@code false} otherwise.
	 */
	public boolean isSaveDataWhenFinished() {
		return saveDataWhenFinished;
	}

	/**
	 * Creates a new {@code XBeeFirmware} with the supplied {@code XBeeProfile}.
	 * 
	 * @param profile The XBee Profile to parse.
	 * 
	 * @return A newly created XBee Firmware.
	 * 
	 * @throws ParsingException if the profile firmware file is invalid.
	 */
	private XBeeFirmware getFirmware(XBeeProfile profile) throws ParsingException {
		// Reads PROFILE_TEMP_DIR/radio_fw/<firmware file>. Only the first parsed firmware is used.
		ArrayList<XBeeFirmware> firmwares = XMLFirmwareParser.parseFile(new File(XBMPAddon.PROFILE_TEMP_DIR, 
				"radio_fw/" + profile.getFirmwareFile()), true);
		// A null or empty result returns null, which makes the constructor throw
		// IllegalArgumentException.
		if (firmwares != null && firmwares.size() > 0)
			return firmwares.get(0);
		else
			return null;
	}

	/**
	 * Returns all the settings of the profile, with them initialized to
	 * the values of the profile.
	 *
	 * @return A new array with all profile settings initialized to those of the profile.
	 *
	 * @see AbstractXBeeSetting
	 */
	public ArrayList<AbstractXBeeSetting> getProfileSettings() {
		// Copies the list so callers can change it freely. The setting objects inside are still
		// the same instances.
		ArrayList<AbstractXBeeSetting> settingsList = new ArrayList<>();
		settingsList.addAll(profileData.getProfileSettings());
		return settingsList;
	}

	/**
	 * Returns the modem version for the given profile.
	 *
	 * @param profile The profile to get the modem version for.
	 *
	 * @return The modem version for the given profile.
	 */
	private String getModemVersion(XBeeProfile profile) {
		// Profiles without cellular modem firmware have no modem version.
		if (!profile.hasCellularModemFirmware())
			return null;

		XBeeFirmware firmware;
		try {
			// The firmware is obtained from the profile itself. A parse failure gives a null modem
			// version rather than failing the session.
			firmware = profile.getXBeeFirmware();
		} catch (ParsingException e) {
			return null;
		}

		// A plain version string is returned as it is.
		if (!firmware.isModemVersionInRegexFormat())
			return firmware.getModemVersion();

		for (String modemPath : profile.getAttachedModemFirmwarePaths()) {
			String fileName = new File(modemPath).getName();
			// Each attached path must have an extension. A name with no dot makes lastIndexOf
			// return -1 and substring throw.
			fileName = fileName.substring(0, fileName.lastIndexOf("."));
			String modemVersion = firmware.getModemVersion();
			// The regex is tested against names that keep the "fw_" prefix, so the prefix is added
			// to the regex when missing.
			if (!modemVersion.startsWith(MODEM_FW_FILE_PREFIX))
				modemVersion = MODEM_FW_FILE_PREFIX + modemVersion;
			// Pattern.matches needs the whole name to match. For example, the regex "1\.2.*"
			// becomes "fw_1\.2.*", which matches "fw_1.2.3" from "fw_1.2.3.bin" and returns
			// "1.2.3".
			if (Pattern.matches(modemVersion, fileName))
				return fileName.replace(MODEM_FW_FILE_PREFIX, "");
		}

		// Reached when no attached file matches the version regex.
		return null;
	}
}
