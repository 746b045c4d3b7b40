package com.pelviza.xbmp.app.utils;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.CSVRecorder;
import com.pelviza.xbmp.app.models.ProfileData;
import com.pelviza.xbmp.app.models.ProgrammingRegistry;
import com.pelviza.xbmp.app.models.ProgrammingSession;
import com.pelviza.xbmp.app.models.ProgrammingStatus;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class utility providing what is needed to parse a CSV session report.
 *
 */
public class SessionParser {

	// Constants.
	private static final String PATTERN_SESSION =										"^(.*),(.*),(.*),(.*),(.*),(.*)$";
	/**
	 * The reset column matches only the bundle's localized yes/no words. The optional tail wraps
	 * groups 11 and 12 in group 10, so this pattern has 12 groups.
	 */
	private static final String PATTERN_PROFILE =										"^(.*),\"(.*)\",(.*),(.*),("
			+ XBMPAddon.getBundle().getString("general.yes") + "|"
			+ XBMPAddon.getBundle().getString("general.no") + "),\"(.*)\",(.*),(.*),\"(.*)\"(,\"(.*)\",\"(.*)\")?$";
	/**
	 * Same first nine columns, then quoted "pre:" and "post:" columns as groups 10 and 11; 11
	 * groups in all.
	 */
	private static final String PATTERN_PROFILE_WITH_SCRIPTS =							"^(.*),\"(.*)\",(.*),(.*),("
			+ XBMPAddon.getBundle().getString("general.yes") + "|"
			+ XBMPAddon.getBundle().getString("general.no") + "),\"(.*)\",(.*),(.*),\"(.*)\",\"pre:(.*)\",\"post:(.*)\"$";
	/**
	 * A setting line reads "CMD (Name),value", as CSVRecorder writes it. For example,
	 * "BD (Baud Rate),3" gives "BD", "Baud Rate" and "3".
	 */
	private static final String PATTERN_SETTING =										"^(.*) \\((.*)\\),(.*)$";
	/**
	 * Seven columns, and the last one (details) must be wrapped in double quotes.
	 */
	private static final String PATTERN_RECORD =										"^(.*),(.*),(.*),(.*),(.*),(.*),\"(.*)\"$";

	// Variables.
	private static String errorMessage;

	/**
	 * Parses the given session CSV file and builds a new programming session object
	 * with the information parsed from the file.
	 * 
	 * <p>This method can return {@code null} if any error occurs when parsing the file.
	 * To get the last error message use {@link #getErrorMessage()}.</p>
	 * 
	 * @param sessionFile The CSV session file to parse.
	 * 
	 * @return The new session with the information parsed from the file, {@code null} if
	 *         there was a problem parsing the file.
	 * 
	 * @see #getErrorMessage()
	 */
	public static ProgrammingSession parseSession(File sessionFile) {
		if (!sessionFile.isFile()) {
			errorMessage = MessageFormat.format(XBMPAddon.getBundle().getString("error.csv.parse_file"),
					sessionFile.getPath());
			return null;
		}

		// Reset the error message.
		errorMessage = null;

		String fileLine = null;
		BufferedReader br = null;

		// Each flag is set once by its header line and never cleared. Any header is matched at
		// most once.
		boolean sessionStarted = false;
		boolean profileStarted = false;
		boolean settingsStarted = false;
		boolean recordStarted = false;

		Date startTime = null;
		Date endTime = null;
		long totalTime = 0;
		long timePerModule = 0;
		ProgrammingSession session = null;
		ProfileData profileData = null;
		List<AbstractXBeeSetting> profileSettings = new ArrayList<AbstractXBeeSetting>();
		List<ProgrammingRegistry> recordsList = new ArrayList<ProgrammingRegistry>();
		try {
			br = new BufferedReader(new FileReader(sessionFile));

			fileLine = br.readLine();
			while (fileLine != null) {
				// Blank lines are skipped here. A blank line also ends a multi-line profile block
				// below.
				if (fileLine.trim().length() == 0) {
					// Skip the line (empty line).
					fileLine = br.readLine();
					continue;
				}

				// Try to find the session, profile and records start lines.
				if (sessionStarted == false && fileLine.startsWith(CSVRecorder.SESSION_TABLE_HEADER)) {
					// Headers are matched as fixed English prefixes, not localized text.
					sessionStarted = true;
					fileLine = br.readLine();
					continue;
				}
				// A profile header without the Pre-script and Post-script columns does not match,
				// so its section is never entered.
				if (profileStarted == false && fileLine.startsWith(CSVRecorder.PROFILE_TABLE_HEADER)) {
					profileStarted = true;
					fileLine = br.readLine();
					continue;
				}
				if (settingsStarted == false && fileLine.startsWith(CSVRecorder.PROFILE_SETTINGS_TABLE_HEADER)) {
					settingsStarted = true;
					fileLine = br.readLine();
					continue;
				}
				if (recordStarted == false && fileLine.startsWith(CSVRecorder.PROGRAMMING_REGISTRY_TABLE_HEADER)) {
					recordStarted = true;
					fileLine = br.readLine();
					continue;
				}

				// The latest section wins. Once the records header is seen, every later non-header
				// line is treated as a record.
				if (recordStarted) {
					// We can assume this is a record so try to parse it.
					ProgrammingRegistry record = parseRecord(fileLine);
					if (record != null)
						recordsList.add(record);
				} else if (settingsStarted) {
					// We can assume this is a setting so try to parse it.
					AbstractXBeeSetting setting = parseSetting(fileLine);
					if (setting != null)
						profileSettings.add(setting);
				} else if (profileStarted) {
					// We can assume this is the profile data, if it contains line breaks
					// it could span several lines so lets join those lines until we find
					// one that is empty.
					String profileLines = fileLine;
					// Reads ahead until a blank line or end of file. The joined lines are
					// separated by CRLF, and the profile patterns need DOTALL to span them.
					fileLine = br.readLine();
					while (fileLine != null && fileLine.trim().length() != 0) {
						profileLines += "\r\n" + fileLine;
						fileLine = br.readLine();
					}
					profileData = parseProfileData(profileLines);
					// fileLine already holds the next unread line (blank or null), so the readLine
					// at the loop end must be skipped.
					continue;
				} else if (sessionStarted) {
					// We can assume this is the session itself so parse it.
					Pattern patternSession = Pattern.compile(PATTERN_SESSION);
					Matcher matcherSession = patternSession.matcher(fileLine);
					if (!matcherSession.matches()) {
						fileLine = br.readLine();
						continue;
					}

					try {
						// Start time is required. A parse failure aborts the whole parse with an
						// error message. DATE_FORMAT follows the default locale, so a file written
						// under another locale may fail here.
						startTime = TimeUtils.DATE_FORMAT.parse(matcherSession.group(1));
					} catch (ParseException e) {
						errorMessage = XBMPAddon.getBundle().getString("error.csv.parse_time");
						AppLogger.logError("Error parsing starting time from the session.", e, SessionParser.class);
						return null;
					}
					try {
						// End time is optional and stays null if it cannot be parsed.
						endTime = TimeUtils.DATE_FORMAT.parse(matcherSession.group(2));
					} catch (ParseException e) {
						AppLogger.logError("Error parsing starting time from the session.", e, SessionParser.class);
					}

					Pattern patternDuration = Pattern.compile(TimeUtils.PATTERN_DURATION);
					Matcher matcherDuration = patternDuration.matcher(matcherSession.group(3));
					// Total time in seconds: "01:02:03" gives 3600 + 120 + 3 = 3723. It stays 0 if
					// the text does not match.
					if (matcherDuration.matches())
						totalTime = Long.valueOf(matcherDuration.group(1)) * 3600 +
						Long.valueOf(matcherDuration.group(2)) * 60 + Long.valueOf(matcherDuration.group(3));

					Pattern patternElapsed = Pattern.compile(TimeUtils.PATTERN_ELAPSED);
					Matcher matcherElapsed = patternElapsed.matcher(matcherSession.group(6));
					// Time per module in seconds: "02:30" gives 150.
					if (matcherElapsed.matches())
						timePerModule = Long.valueOf(matcherElapsed.group(1)) * 60 +
						Long.valueOf(matcherElapsed.group(2));
				}

				fileLine = br.readLine();
			}
		} catch (IOException | NumberFormatException e) {
			// Any read error, or a record index that is not a number, discards everything parsed
			// so far.
			errorMessage = MessageFormat.format(XBMPAddon.getBundle().getString("error.csv.parse_file"),
					e.getMessage());
			AppLogger.logError("Error accessing the CSV session file.", e, SessionParser.class);
			return null;
		} finally {
			if (br != null)
				try { br.close(); } catch(IOException e) { /* Nothing to do here. */ }
		}

		// Without a start time and a parsed profile, the result is null, possibly with no error
		// message. Settings and records may be empty.
		if (startTime != null && profileData != null) {
			// Set all properties of the session.
			profileData.setProfileSettings(profileSettings);
			session = new ProgrammingSession(profileData);
			session.setStartTime(startTime);
			if (endTime != null)
				session.setEndTime(endTime);
			session.setTotalTime(totalTime);
			session.setTimePerModule(timePerModule);
			session.setRegistry(recordsList);
		}

		return session;
	}

	/**
	 * Parses the given CSV with the profile data and returns it.
	 * 
	 * @param profileLines The profile data to parse.
	 * 
	 * @return The profile data, {@code null} if the profile data does not match the 
	 *         pattern.
	 */
	private static ProfileData parseProfileData(String profileLines) {
		// The pattern with scripts is tried first, so "pre:"/"post:" lines fill the script groups.
		// DOTALL lets ".*" cross the CRLF joins.
		Pattern patternProfile = Pattern.compile(PATTERN_PROFILE_WITH_SCRIPTS, Pattern.DOTALL);
		Matcher matcherProfile = patternProfile.matcher(profileLines);
		if (!matcherProfile.matches()) {
			patternProfile = Pattern.compile(PATTERN_PROFILE, Pattern.DOTALL);
			matcherProfile = patternProfile.matcher(profileLines);
			if (!matcherProfile.matches())
				return null;
		}

		String profilePath = matcherProfile.group(1);
		String firmwareInformation = matcherProfile.group(2);
		String hardwareVersion = matcherProfile.group(3);
		FlashFirmwareAction flashPolicy = FlashFirmwareAction.get(matcherProfile.group(4));
		String resetPolicyText = matcherProfile.group(5);
		boolean resetPolicy = true;
		String profileDescription = matcherProfile.group(6);
		// The pattern admits only yes or no, so anything other than "no" (ignoring case) means
		// reset.
		if (resetPolicyText.equalsIgnoreCase(XBMPAddon.getBundle().getString("general.no")))
			resetPolicy = false;
		String bootloaderVersion = matcherProfile.group(7);
		String modemVersion = matcherProfile.group(8);
		String fileSystemSummary = matcherProfile.group(9);
		String preScript = "";
		String postScript = "";
		if (matcherProfile.groupCount() == 11) {
			preScript = matcherProfile.group(10);
			postScript = matcherProfile.group(11);
		}

		ProfileData profile = new ProfileData(profilePath, firmwareInformation, hardwareVersion, profileDescription, flashPolicy, resetPolicy, 
				bootloaderVersion, modemVersion, null, preScript, null, null, postScript, null, null);
		if (fileSystemSummary != null)
			profile.setFileSystemSummary(fileSystemSummary);

		return profile;
	}

	/**
	 * Parses the given CSV with the setting data and returns it.
	 * 
	 * @param settingLine The setting data to parse.
	 * 
	 * @return The setting data, {@code null} if the setting data does not match the 
	 *         pattern.
	 */
	private static AbstractXBeeSetting parseSetting(String settingLine) {
		Pattern patternSetting = Pattern.compile(PATTERN_SETTING);
		Matcher matcherSetting = patternSetting.matcher(settingLine);
		if (!matcherSetting.matches())
			return null;

		String cmdString = matcherSetting.group(1);
		String name = matcherSetting.group(2);
		String value = matcherSetting.group(3);

		return new XBeeSettingNoControl(name, cmdString, null, value, null, null);
	}

	/**
	 * Parses the given CSV with the register data and returns it.
	 * 
	 * @param recordLine The record data to parse.
	 * 
	 * @return The record data, {@code null} if the record data does not match the 
	 *         pattern.
	 */
	private static ProgrammingRegistry parseRecord(String recordLine) {
		Pattern patternRecord = Pattern.compile(PATTERN_RECORD);
		Matcher matcherRecord = patternRecord.matcher(recordLine);
		if (!matcherRecord.matches())
			return null;

		// The index column must hold a decimal integer. Other text throws NumberFormatException,
		// which parseSession catches.
		long index = Long.valueOf(matcherRecord.group(1));
		ProgrammingStatus status = ProgrammingStatus.get(matcherRecord.group(2));
		Date date;
		try {
			// A record whose date cannot be parsed is logged and dropped rather than ending the
			// session parse.
			date = TimeUtils.DATE_FORMAT.parse(matcherRecord.group(3));
		} catch (ParseException e) {
			AppLogger.logError("Error parsing the date from the record.", e, SessionParser.class);
			return null;
		}
		String socket = matcherRecord.group(4);
		String elapsed = matcherRecord.group(5);
		String xbeeAddr64 = matcherRecord.group(6);
		String details = matcherRecord.group(7);

		return new ProgrammingRegistry(index, xbeeAddr64, date, status, elapsed, socket, null, details);
	}

	/**
	 * Returns the last error message.
	 * 
	 * <p>Beware about the potential concurrency problems arising when working with new
	 * threads.</p>
	 * 
	 * @return The last error message, {@code null} if there was no error.
	 */
	public static String getErrorMessage() {
		// A single static field is shared by all callers and threads. It holds only the outcome of
		// the most recent parseSession.
		return errorMessage;
	}
}
