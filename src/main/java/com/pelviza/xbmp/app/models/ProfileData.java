package com.pelviza.xbmp.app.models;

import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.utils.FileUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents all the necessary data to program an XBee device. It
 * contains the path of the profile file, the XBee device settings, a 
 * description of the profile, the upgrade policy and other attributes.
 */
public class ProfileData {

	// Variables.
	private final String profilePath;
	/**
	 * When built by ProgrammingSession this reads "family - function - version", for example "FAM
	 * - FUNC - 1009".
	 */
	private final String firmwareInformation;
	private final String hardwareVersion;
	private final String profileDescription;
	private final String bootloaderVersion;
	private final String modemVersion;
	private final String fileSystemPath;
	private final String preScriptCommand;
	/**
	 * Timeouts are kept as text, not numbers. ProgrammingSession passes an empty string rather
	 * than null when the profile has none.
	 */
	private final String preScriptTimeout;
	private final String preScriptPath;
	private final String postScriptCommand;
	private final String postScriptTimeout; 
	private final String postScriptPath;
	/**
	 * This is the only non-final text field. It starts as an empty string and changes only through
	 * parseFileSystemSummary or the setter.
	 */
	private String fileSystemSummary;

	/**
	 * The initial list is always replaced by the constructor argument, which may be null.
	 */
	private List<AbstractXBeeSetting> profileSettings = new ArrayList<>();
	
	/**
	 * Both the flash policy and the reset flag are fixed once the object is built.
	 */
	private final FlashFirmwareAction flashPolicy;
	private final boolean resetSettings;

	/**
	 * Class constructor. Instantiates a new {@code ProfileData} object with the 
	 * given parameters.
	 * 
	 * @param profilePath the path to the profile file.
	 * @param firmwareInformation the information of the firmware.
	 * @param hardwareVersion the hardware version.
	 * @param profileDescription the description of the profile.
	 * @param flashPolicy the flash radio policy to apply when flashing modules
	 * 					  with the profile.
	 * @param resetSettings indicates whether the settings should always be 
	 * 						reseted when programming the profile.
	 * @param bootloaderVersion the bootloader version.
	 * @param modemVersion the modem version.
	 * @param fileSystemPath the path to the modem file system.
	 * @param preScriptCommand the command to run before flashing modules.
	 * @param preScriptTimeout the timeout to wait for the script execution to 
	 * 						   complete before flashing modules.
	 * @param preScriptPath the path to the file that contains the script to 
	 * 						execute before flashing modules.
	 * @param postScriptCommand the command to run after flashing modules.
	 * @param postScriptTimeout the timeout to wait for the script execution to 
	 * 						    complete after flashing modules.
	 * @param postScriptPath the path to the file that contains the script to 
	 * 						 execute after flashing modules.
	 */
	public ProfileData(String profilePath, String firmwareInformation, String hardwareVersion, 
			String profileDescription, FlashFirmwareAction flashPolicy, 
			boolean resetSettings, String bootloaderVersion, String modemVersion, 
			String fileSystemPath, String preScriptCommand, String preScriptTimeout, 
			String preScriptPath, String postScriptCommand, String postScriptTimeout, 
			String postScriptPath) {
		// Passes a new empty settings list, so getProfileSettings on this object returns a stored
		// list the caller can fill.
		this(profilePath, firmwareInformation, hardwareVersion, profileDescription,
				flashPolicy, resetSettings, bootloaderVersion, modemVersion, fileSystemPath, 
				preScriptCommand, preScriptTimeout, preScriptPath, postScriptCommand, 
				postScriptTimeout, postScriptPath, new ArrayList<>());
	}

	/**
	 * Class constructor. Instantiates a new {@code ProfileData} object with the 
	 * given parameters.
	 * 
	 * @param profilePath the path to the profile file.
	 * @param firmwareInformation the information of the firmware.
	 * @param hardwareVersion the hardware version.
	 * @param profileDescription the description of the profile.
	 * @param flashPolicy the flash radio policy to apply when flashing modules
	 * 					  with the profile.
	 * @param resetSettings indicates whether the settings should always be 
	 * 						reseted when programming the profile.
	 * @param bootloaderVersion the bootloader version.
	 * @param modemVersion the modem version.
	 * @param fileSystemPath the path to the modem file system.
	 * @param preScriptCommand the command to run before flashing modules.
	 * @param preScriptTimeout the timeout to wait for the script execution to 
	 * 						   complete before flashing modules.
	 * @param preScriptPath the path to the file that contains the script to 
	 * 						execute before flashing modules.
	 * @param postScriptCommand the command to run after flashing modules.
	 * @param postScriptTimeout the timeout to wait for the script execution to 
	 * 						    complete after flashing modules.
	 * @param postScriptPath the path to the file that contains the script to 
	 * 						 execute after flashing modules.
	 * @param profileSettings the list of profile firmware settings.
	 */
	public ProfileData(String profilePath, String firmwareInformation, 
			String hardwareVersion, String profileDescription, 
			FlashFirmwareAction flashPolicy, boolean resetSettings, 
			String bootloaderVersion, String modemVersion, String fileSystemPath, 
			String preScriptCommand, String preScriptTimeout, String preScriptPath, 
			String postScriptCommand, String postScriptTimeout, 
			String postScriptPath, List<AbstractXBeeSetting> profileSettings) {
		this.profilePath = profilePath;
		this.firmwareInformation = firmwareInformation;
		this.hardwareVersion = hardwareVersion;
		this.profileDescription = profileDescription;
		this.flashPolicy = flashPolicy;
		this.resetSettings = resetSettings;
		this.bootloaderVersion = bootloaderVersion;
		this.modemVersion = modemVersion;
		this.fileSystemPath = fileSystemPath;
		// The list is stored without copying. Changes made by the caller after construction are
		// visible here.
		this.profileSettings = profileSettings;
		this.preScriptCommand = preScriptCommand;
		this.preScriptTimeout = preScriptTimeout;
		this.preScriptPath = preScriptPath;
		this.postScriptCommand = postScriptCommand;
		this.postScriptTimeout = postScriptTimeout;
		this.postScriptPath = postScriptPath;
		// Set before parsing so the getter returns an empty string, not null, when no file system
		// path is given.
		this.fileSystemSummary = "";
		
		// The directory is scanned only here, during construction. Later changes on disk are not
		// reflected unless setFileSystemSummary is called.
		if(fileSystemPath != null)
			parseFileSystemSummary();
	}

	/**
	 * Returns the path to the profile file.
	 * 
	 * @return The path to the profile file.
	 */
	public String getProfilePath() {
		return profilePath;
	}

	/**
	 * Returns the information of the firmware.
	 * 
	 * @return The information of the firmware.
	 */
	public String getFirmwareInformation() {
		return firmwareInformation;
	}

	/**
	 * Returns the hardware version.
	 * 
	 * @return The hardware version.
	 */
	public String getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * Returns the description of the profile.
	 * 
	 * @return The description of the profile.
	 */
	public String getProfileDescription() {
		return profileDescription;
	}

	/**
	 * Returns the policy for flashing XBee modules.
	 * 
	 * @return The policy for flashing XBee modules.
	 * 
	 * @see FlashFirmwareAction
	 */
	public FlashFirmwareAction getFlashPolicy() {
		return flashPolicy;
	}

	/**
	 * Returns whether the settings should always be reseted when programming the 
	 * profile.
	 * 
	 * @return whether the settings should always be reseted when programming 
	 * 		   the profile.
	 */
	public boolean shouldResetSettings() {
		return resetSettings;
	}

	/**
	 * Returns the list of profile settings.
	 * 
	 * @return The list of profile settings.
	 */
	public List<AbstractXBeeSetting> getProfileSettings() {
		// A null list yields a new empty list on every call. Elements added to that returned list
		// are not kept.
		if(profileSettings == null)
			return new ArrayList<>();
		return profileSettings;
	}

	/**
	 * Sets the list of profile settings with the given parameter.
	 * 
	 * @param profileSettings The list of profile settings to set.
	 */
	public void setProfileSettings(List<AbstractXBeeSetting> profileSettings) {
		this.profileSettings = profileSettings;
	}
	
	/**
	 * Returns the bootloader version for programming the module.
	 * 
	 * @return the bootloader version for programming the module.
	 */
	public String getBootloaderVersion() {
		return bootloaderVersion;
	}
	
	/**
	 * Returns the modem version for programming the module.
	 * 
	 * @return the modem version for programming the module.
	 */
	public String getModemVersion() {
		return modemVersion;
	}
	
	/**
	 * Returns the path to the modem file system.
	 * 
	 * @return The path to the modem file system.
	 */
	public String getFileSystemPath() {
		return fileSystemPath;
	}
	
	/**
	 * Returns the modem file system summary.
	 * 
	 * @return The modem file system summary.
	 */
	public String getFileSystemSummary() {
		return fileSystemSummary;
	}
	
	/**
	 * Sets the modem file system summary with the given parameter.
	 * 
	 * @param fileSystemSummary The modem file system summary to set.
	 */
	public void setFileSystemSummary(String fileSystemSummary) {
		this.fileSystemSummary = fileSystemSummary;
	}
	
	/**
	 * Parses the information of the modem file system.
	 */
	private void parseFileSystemSummary() {
		
		// Nothing can be summarized without a path. The constructor makes the same check.
		if(fileSystemPath == null)
			return;
		
		// The summary uses only the number of files returned and their combined size.
		ArrayList<File> files = FileUtils.listFiles(new File(fileSystemPath), null);
		
		// The bundle pattern receives the file count as the first argument and the size text as
		// the second. MessageFormat formats the count with the locale's grouping, so 1234 files
		// appear as "1,234" in English.
		setFileSystemSummary(MessageFormat.format(
				XBMPAddon.getBundle().getString("profile.file_system.summary"),
				files.size(), FileUtils.getFilesSizeString(files)));
	}
	
	/**
	 * Returns the command to execute before flashing the modules.
	 * 
	 * @return The command to execute before flashing the modules.
	 */
	public String getPreScriptCommand() {
		return preScriptCommand;
	}
	
	/**
	 * Returns the command timeout to wait for the script execution to complete 
	 * before flashing the modules.
	 * 
	 * @return The command timeout to wait for the script execution to 
	 * 		   complete before flashing the modules.
	 */
	public String getPreScriptTimeout() {
		// Returned exactly as stored, which may be an empty string.
		return preScriptTimeout;
	}
	
	/**
	 * Returns the path to the file that contains the script to execute the 
	 * command.
	 * 
	 * @return The path to the file that contains the script to execute the 
	 * 		   command.
	 */
	public String getPreScriptPath() {
		return preScriptPath;
	}
	
	/**
	 * Returns the command to execute after flashing the modules.
	 * 
	 * @return The command to execute after flashing the modules.
	 */
	public String getPostScriptCommand() {
		return postScriptCommand;
	}
	
	/**
	 * Returns the command timeout to wait for the script execution to complete 
	 * after flashing the modules.
	 * 
	 * @return The command timeout to wait for the script execution to 
	 * 		   complete after flashing the modules.
	 */
	public String getPostScriptTimeout() {
		return postScriptTimeout;
	}
	
	/**
	 * Returns the path to the file that contains the script to execute the 
	 * command.
	 * 
	 * @return The path to the file that contains the script to execute the 
	 * 		   command.
	 */
	public String getPostScriptPath() {
		return postScriptPath;
	}
}
