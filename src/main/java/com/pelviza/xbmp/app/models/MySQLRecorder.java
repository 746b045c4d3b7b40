package com.pelviza.xbmp.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xbmp.app.EventConstants;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.preferences.RecordingPreferencesManager;
import com.pelviza.xbmp.app.utils.ImagesBundle;
import com.pelviza.xbmp.app.utils.TimeUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;

import javax.imageio.stream.FileImageInputStream;

import org.controlsfx.control.action.Action;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * A MySQL session recorder to store all the records 
 * performed in a programming session. 
 * 
 * @see AbstractSessionRecorder
 */
public class MySQLRecorder extends AbstractSessionRecorder {
	
	private static final String SQL_SCRIPT = "platform:/plugin/com.pelviza.xbmp.app/resources/database/database_creation_script.sql";
	
	/**
	 * Insert-if-absent keyed on profile, user MAC, session start and task index, so a record
	 * retried after a failed commit or a reconnection never adds a second row. Parameters 11 to 14
	 * repeat that key and must stay equal to 1 to 4.
	 */
	private static final String INSERT_RECORD_SQL = "INSERT INTO programming_task_xbmp(profile_id, user_mac, session_start, task_id, task_status, start_date, board_slot, elapsed, unique_address, details) SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM dual WHERE NOT EXISTS ("
				+ "    SELECT 1 FROM programming_task_xbmp"
				+ "     WHERE profile_id=? AND user_mac=? AND session_start=? AND task_id=?)";
	
	/**
	 * A profile is identified only by the MD5 of its file; if a row with that MD5 already exists,
	 * its other columns are left as they are.
	 */
	private static final String INSERT_PROFILE_SQL = "INSERT INTO profile_xbmp(file_md5, file_path, firmware_info, hardware_version, flash_policy, reset_settings, description, fs_summary, pre_script_cmd, post_script_cmd) SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM dual WHERE NOT EXISTS ("
				+ "    SELECT 1 FROM profile_xbmp"
				+ "     WHERE file_md5=?)";
	
	/**
	 * Deduplicates on the full triple, so the same AT command with a new value adds a second row
	 * for the profile.
	 */
	private static final String INSERT_SETTING_SQL = "INSERT INTO profile_settings_xbmp(profile_id, at_command, at_value) SELECT ?, ?, ? FROM dual WHERE NOT EXISTS ("
				+ "    SELECT 1 FROM profile_settings_xbmp"
				+ "     WHERE profile_id=? AND at_command=? AND at_value=?)";
	
	/**
	 * The host name is stored only the first time a MAC is seen; it is not updated later.
	 */
	private static final String INSERT_USER_SQL = "INSERT INTO user_xbmp(mac, name_pc) SELECT ?, ? FROM dual WHERE NOT EXISTS ("
				+ "    SELECT 1 FROM user_xbmp"
				+ "     WHERE mac=?)";
	
	private static final String INSERT_SESSION_SQL = "INSERT INTO session_xbmp(profile_id, user_mac, start_date, end_date, num_modules, num_errors, time_per_module) SELECT ?, ?, ?, ?, ?, ?, ? FROM dual WHERE NOT EXISTS ("
				+ "    SELECT 1 FROM session_xbmp"
				+ "    WHERE profile_id=? AND user_mac=? AND start_date=?)";
	
	private static final String UPDATE_SESSION_SQL = "UPDATE session_xbmp SET num_modules=?, num_errors=? WHERE profile_id=? AND user_mac=? AND start_date=?";
	
	private static final String FINISH_SESSION_SQL = "UPDATE session_xbmp SET end_date=?, time_per_module=? WHERE profile_id=? AND user_mac=? AND start_date=?";
	
	/**
	 * Seconds; the reconnection wait sleeps one second per step.
	 */
	private static final int RECONNECTION_TIMEOUT = 15;
	
	/**
	 * Fallback used when the profile file cannot be read; every such profile then shares one
	 * profile row and its settings.
	 */
	private static final String DEFAULT_MD5_PROFILE = "00000000000000000000000000000000";
	
	/**
	 * Fallback used when no hardware address is found; all such machines share one user row.
	 */
	private static final String DEFAULT_MAC = "000000000000";
	
	private static final String DEFAULT_HOSTNAME = "COMPUTER-NAME";

	static {
		// A missing driver is only logged; every later connection attempt then fails and is
		// reported.
		try {
			// Load the Java database connector driver.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			// Log error.
			AppLogger.logError("Could not load Java database connector.", e, MySQLRecorder.class);
		}
	}
	
	// Variables.
	private Connection connection = null;
	private PreparedStatement preparedStatement = null;
	/**
	 * Suppresses the "connected" notification on the first attempt; cleared once the first
	 * recording thread has ended.
	 */
	private boolean isFirstConnection = true;
	
	/**
	 * Filled by saveProgrammingRegistry() and emptied by the recording thread, or by the
	 * connection thread after a stop.
	 */
	private LinkedBlockingDeque<ProgrammingRegistry> programmingRecordsQueue = new LinkedBlockingDeque<ProgrammingRegistry>();
	
	private ConnectionThread connectionThread;
	private RecordingThread recordingThread;
	
	/**
	 * Not reset on reconnection: the session row is keyed by the same start date, so counts keep
	 * growing across connections.
	 */
	private int numRecords = 0;
	private int numErrors = 0;
	
	/**
	 * Together these three form the session row key; they must be set before any record or session
	 * update is written.
	 */
	private String keyProfileID;
	private String keyUserMAC;
	private String keySessionStartDate;
	
	/**
	 * Raw driver message shown through the "details" action, while errorMessage holds the
	 * localized text.
	 */
	private String errorDetails;
	
	/**
	 * The recording thread notifies this monitor when it ends; the connection thread waits on it
	 * before deciding whether to reconnect.
	 */
	private Object lock = new Object();
	
	/**
	 * Class constructor. Instantiates a new object of type {@code MySQLRecorder}.
	 * 
	 * @param context Active context for dependency injection API.
	 */
	public MySQLRecorder(IEclipseContext context) {
		super(context);
	}
	
	/**
	 * Connects with the MySQL server.
	 * 
	 * @return {@code true} if the operation was successful, {@false} otherwise.
	 */
	private boolean connect() {
		try {
			// Instantiate the database connection.
			MysqlDataSource dataSource = new MysqlDataSource();
			dataSource.setUser(RecordingPreferencesManager.getDatabaseUser());
			dataSource.setPassword(RecordingPreferencesManager.getDatabasePassword());
			dataSource.setServerName(RecordingPreferencesManager.getDatabaseHostname());
			dataSource.setPort(RecordingPreferencesManager.getDatabasePort());
			
			// With auto-commit off, each step's statements stay pending until commit(); rollBack()
			// discards everything since the last commit, including earlier steps of the same
			// setup. The connection of an earlier attempt is closed first.
			disconnect();
			connection = dataSource.getConnection();
			// Set the auto commit to false.
			connection.setAutoCommit(false);
			
			return true;
			
		} catch (SQLException e) {
			// Save the error details.
			errorDetails = e.getMessage();
			// Set the error message.
			errorMessage = MessageFormat.format(XBMPAddon.getBundle().getString("error.database.connect"), e.getMessage());
			// Log the exception.
			AppLogger.logError("Could not connect to the MySQL server.", e, getClass());
			
			return false;
		} 
	}
	
	/**
	 * Disconnects from the MySQL server.
	 */
	private void disconnect() {
		if (preparedStatement != null) {
			try {
				preparedStatement.close();
				
			} catch (SQLException e) {
				// Log the exception.
				AppLogger.logError("Could not close the MySQL connection statement.", e, getClass());
			}
		}
		
		if (connection != null) {
			try {
				connection.close();
				
			} catch (SQLException e) {
				// Log the exception.
				AppLogger.logError("Could not close the MySQL connection.", e, getClass());
			}
		}
	}
	
	/**
	 * Initializes the database by running the creation script.
	 * 
	 * @return {@true} if the script was run successfully, {@false} otherwise.
	 */
	private boolean initializeDataBase() {
		ScriptRunner scriptRunner = new ScriptRunner(connection, false, true, false);
		InputStream sqlFile;
		try {
			// The script is run on every connection, reconnections included, so it must succeed
			// against tables that already exist.
			sqlFile = new URL(SQL_SCRIPT).openConnection().getInputStream();
			
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(sqlFile))) {
				scriptRunner.runScript(reader);
			}
			
			return true;
			
		} catch (IOException | SQLException e1) {
			// Save the error details.
			errorDetails = e1.getMessage();
			// Set the error message.
			errorMessage = MessageFormat.format(XBMPAddon.getBundle().getString("error.database.initialize"), e1.getMessage());
			// Log the error.
			AppLogger.logError("Could not initialize the data base.", e1, getClass());
			
			return false;
		}
	}
	
	/**
	 * Inserts a new programming record in the data table.
	 * 
	 * @param record The programming record to insert.
	 *               
	 * @return {@true} if the record was inserted successfully, {@false} otherwise.
	 */
	private boolean insertProgrammingRecord(ProgrammingRegistry record) {
		int elapsedSeconds = 0;
		// Convert the elapsed time (mm:ss) to seconds.
		String elapsedTime = record.getElapsed();
		// Elapsed time must be one or two digits, a colon, and one or two digits; anything else is
		// stored as 0 seconds. Example: "3:07" gives 3*60+7 = 187, and "1:75" is accepted as 135.
		Pattern pattern = Pattern.compile(TimeUtils.PATTERN_ELAPSED);
		Matcher matcher = pattern.matcher(elapsedTime);
		if (matcher.matches()) {
			elapsedSeconds = Integer.valueOf(matcher.group(1))*60 + Integer.valueOf(matcher.group(2));
		}
		
		try {
			// Create the prepared statement.
			if (preparedStatement != null)
				preparedStatement.close();
			preparedStatement = connection.prepareStatement(INSERT_RECORD_SQL);
			
			// Push the parameters.
			preparedStatement.setString(1, keyProfileID);
			preparedStatement.setString(2, keyUserMAC);
			preparedStatement.setString(3, keySessionStartDate);
			preparedStatement.setInt(4, (int)record.getIndex());
			preparedStatement.setString(5, record.getStatus().getDescription());
			preparedStatement.setString(6, TimeUtils.SQL_DATE_FORMAT.format(record.getDate()));
			preparedStatement.setString(7, record.getSocket());
			preparedStatement.setInt(8, elapsedSeconds);
			preparedStatement.setString(9, record.getUniqueAddress());
			preparedStatement.setString(10, record.getDetails());
			preparedStatement.setString(11, keyProfileID);
			preparedStatement.setString(12, keyUserMAC);
			preparedStatement.setString(13, keySessionStartDate);
			preparedStatement.setInt(14, (int)record.getIndex());
			
			// Execute the prepared statement.
			preparedStatement.execute();
			// Update the session information.
			if (!updateSessionInformation(record.getStatus() == ProgrammingStatus.ERROR))
				return false;
			
			// Log information.
			AppLogger.logDebug("Inserted new programming record in the database.", getClass());
			
			return true;
			
		} catch (SQLException e) {
			// Save the error details.
			errorDetails = e.getMessage();
			// Set the error message.
			errorMessage = XBMPAddon.getBundle().getString("error.database.insert.record");
			// Log error.
			AppLogger.logError("Could not insert programming record.", e, getClass());
			
			// Perform a roll back.
			rollBack();
			
			return false;
		}
	}
	
	/**
	 * Inserts the current profile information in the data tables.
	 * 
	 * @return {@true} if the profile information was inserted successfully, {@false} otherwise.
	 */
	private boolean insertProfileInformation() {
		ProfileData data = XBMPAddon.getSession().getProfileData();
		
		// Obtain the profile MD5.
		keyProfileID = getMD5(data.getProfilePath());
		// getMD5() returns null when the file cannot be read or MD5 is unavailable.
		if (keyProfileID == null)
			// The default MD5.
			keyProfileID = DEFAULT_MD5_PROFILE;
		
		try {
			// Create the prepared statement.
			if (preparedStatement != null)
				preparedStatement.close();
			preparedStatement = connection.prepareStatement(INSERT_PROFILE_SQL);
			
			// Push the parameters.
			preparedStatement.setString(1, keyProfileID);
			preparedStatement.setString(2, data.getProfilePath());
			preparedStatement.setString(3, data.getFirmwareInformation());
			preparedStatement.setString(4, data.getHardwareVersion());
			preparedStatement.setString(5, data.getFlashPolicy().getDescription());
			// Stored as localized yes/no text, so the value depends on the language the
			// application runs in.
			preparedStatement.setString(6, data.shouldResetSettings() ? XBMPAddon.getBundle().getString("general.yes"):XBMPAddon.getBundle().getString("general.no"));
			String profileDescription = data.getProfileDescription();
			// Truncate the description if it excedes max length.
			if (profileDescription.length() > 255) {
				profileDescription = profileDescription.substring(0, 255);
			}
			preparedStatement.setString(7, profileDescription);
			String fileSystemSummary = data.getFileSystemSummary();
			if (fileSystemSummary.length() > 512) {
				fileSystemSummary = fileSystemSummary.substring(0, 512);
			}
			preparedStatement.setString(8, fileSystemSummary);
			String preScript = data.getPreScriptCommand();
			// A missing script is stored as an empty string, not SQL NULL.
			if (preScript == null) {
				preScript = "";
			} else {
				// Truncate the pre-script if it excedes max length.
				if (preScript.length() > 1024) {
					preScript = preScript.substring(0, 1024);
				}
			}
			preparedStatement.setString(9, preScript);
			String postScript = data.getPostScriptCommand();
			if (postScript == null) {
				postScript = "";
			} else {
				// Truncate the post-script if it excedes max length.
				if (postScript.length() > 1024) {
					postScript = postScript.substring(0, 1024);
				}
			}
			preparedStatement.setString(10, postScript);
			preparedStatement.setString(11, keyProfileID);
			
			// Execute the prepared statement.
			preparedStatement.execute();
			
			// Insert the profile settings, if any.
			for (AbstractXBeeSetting setting:data.getProfileSettings()) {
				if (!insertSetting(setting))
					return false;
			}
			
			// Log information.
			AppLogger.logDebug("Inserted profile information in the database.", getClass());
			
			return true;
			
		} catch (SQLException e) {
			// Save the error details.
			errorDetails = e.getMessage();
			// Set the error message.
			errorMessage = XBMPAddon.getBundle().getString("error.database.insert.profile");
			// Log error.
			AppLogger.logError("Could not insert profile information.", e, getClass());
			
			// Perform a roll back.
			rollBack();
			
			return false;
		}
	}
	
	/**
	 * Inserts the current session information in the data tables.
	 * 
	 * @return {@true} if the session information was inserted successfully, {@false} otherwise.
	 */
	private boolean insertSessionInformation() {
		ProgrammingSession session = XBMPAddon.getSession();
		
		// Obtain the session key.
		keySessionStartDate = TimeUtils.SQL_DATE_FORMAT.format(session.getStartTime());
		
		try {
			// Create the prepared statement.
			if (preparedStatement != null)
				preparedStatement.close();
			preparedStatement = connection.prepareStatement(INSERT_SESSION_SQL);
			
			// Push the parameters.
			preparedStatement.setString(1, keyProfileID);
			preparedStatement.setString(2, keyUserMAC);
			preparedStatement.setString(3, keySessionStartDate);
			// End date:
			preparedStatement.setTime(4, null);
			
			// Counts start at zero only for a new session; on reconnection the existing row and
			// its counts are left untouched.
			preparedStatement.setInt(5, 0);
			preparedStatement.setInt(6, 0);
			// Time per module:
			preparedStatement.setInt(7, 0);
			preparedStatement.setString(8, keyProfileID);
			preparedStatement.setString(9, keyUserMAC);
			preparedStatement.setString(10, keySessionStartDate);
			
			// Execute the prepared statement.
			preparedStatement.execute();
			
			// Log information.
			AppLogger.logDebug("Inserted session information in the database.", getClass());
			
			return true;
			
		} catch (SQLException e) {
			// Save the error details.
			errorDetails = e.getMessage();
			// Set the error message.
			errorMessage = XBMPAddon.getBundle().getString("error.database.insert.session");
			// Log error.
			AppLogger.logError("Could not insert session information.", e, getClass());
			
			// Perform a roll back.
			rollBack();
			
			return false;
		}
		
	}
	
	/**
	 * Updates the session information in the data tables.
	 * 
	 * @param error {@true} if a programming error occurred,
	 *              {@false} otherwise.
	 * 
	 * @return {@true} if the session information was updated successfully, {@false} otherwise.
	 */
	private boolean updateSessionInformation(boolean error) {
		try {
			// Increment the number of modules / errors.
			numRecords++;
			if (error)
				numErrors++;
			
			// Create the prepared statement.
			if (preparedStatement != null)
				preparedStatement.close();
			preparedStatement = connection.prepareStatement(UPDATE_SESSION_SQL);
			
			// Push the parameters.
			preparedStatement.setInt(1, numRecords);
			preparedStatement.setInt(2, numErrors);
			preparedStatement.setString(3, keyProfileID);
			preparedStatement.setString(4, keyUserMAC);
			preparedStatement.setString(5, keySessionStartDate);
			
			// Execute the prepared statement.
			preparedStatement.execute();
			
			// Log information.
			AppLogger.logDebug("Inserted session information update in the database.", getClass());
			
			return true;
			
		} catch (SQLException e) {
			// Decrement the number of modules / errors.
			numRecords--;
			if (error)
				numErrors--;
			
			// Save the error details.
			errorDetails = e.getMessage();
			// Set the error message.
			errorMessage = XBMPAddon.getBundle().getString("error.database.insert.session");
			// Log error.
			AppLogger.logError("Could not update session information.", e, getClass());
			
			// Perform a roll back.
			rollBack();
			
			return false;
		}
	}
	
	/**
	 * Inserts in the data tables the final information
	 *  of the current session.
	 *  
	 * @return {@true} if the session information was finished successfully, {@false} otherwise.
	 */
	private boolean finishSessionInformation() {
		ProgrammingSession session = XBMPAddon.getSession();
		
		try {
			// Create the prepared statement.
			if (preparedStatement != null)
				preparedStatement.close();
			preparedStatement = connection.prepareStatement(FINISH_SESSION_SQL);
			
			// Push the parameters.
			preparedStatement.setString(1, TimeUtils.SQL_DATE_FORMAT.format(session.getEndTime()));
			preparedStatement.setInt(2, (int)session.getTimePerModule());
			preparedStatement.setString(3, keyProfileID);
			preparedStatement.setString(4, keyUserMAC);
			preparedStatement.setString(5, keySessionStartDate);
			
			// Execute the prepared statement.
			preparedStatement.execute();
			
			// Log information.
			AppLogger.logDebug("Inserted final session information in the database.", getClass());
			
			return true;
			
		} catch (SQLException e) {
			// Save the error details.
			errorDetails = e.getMessage();
			// Set the error message.
			errorMessage = XBMPAddon.getBundle().getString("error.database.insert.session");
			// Log error.
			AppLogger.logError("Could not finish session information.", e, getClass());
			
			// Perform a roll back.
			rollBack();
			
			return false;
		}
	}
	
	/**
	 * Inserts a new setting in the data tables.
	 * 
	 * @param setting The setting to insert.
	 * 
	 * @return {@true} if the setting was inserted successfully, {@false} otherwise.
	 */
	private boolean insertSetting(AbstractXBeeSetting setting) {
		// Null command or value become empty strings; a setting with no AT command is skipped and
		// counts as success.
		String at = setting.getATCommand() == null ? "" : setting.getATCommand();
		String value = setting.getCurrentValue() == null ? "" : setting.getCurrentValue();
		
		// Do not insert those settings without AT command.
		if (at.equals(""))
			return true;

		try {
			// Create the prepared statement.
			if (preparedStatement != null)
				preparedStatement.close();
			preparedStatement = connection.prepareStatement(INSERT_SETTING_SQL);
			
			// Push the parameters.
			preparedStatement.setString(1, keyProfileID);
			preparedStatement.setString(2, at);
			preparedStatement.setString(3, value);
			preparedStatement.setString(4, keyProfileID);
			preparedStatement.setString(5, at);
			preparedStatement.setString(6, value);
			
			// Execute the prepared statement.
			preparedStatement.execute();
			
			// Log information.
			AppLogger.logDebug("Inserted new profile setting in the table.", getClass());
			
			return true;
			
		} catch (SQLException e) {
			// Save the error details.
			errorDetails = e.getMessage();
			// Set the error message.
			errorMessage = XBMPAddon.getBundle().getString("error.database.insert.setting");
			// Log error.
			AppLogger.logError("Could not insert setting information.", e, getClass());
			
			// Perform a roll back.
			rollBack();
			
			return false;
		}
	}
	
	/**
	 * Inserts the current user information in the data tables.
	 * 
	 * @return {@true} if the user information was inserted successfully, {@false} otherwise.
	 */
	private boolean insertUserInformation() {
		// Obtain the MAC address of the computer.
		keyUserMAC = getMACAddress();
		if (keyUserMAC == null) {
			// The default MAC address.
			keyUserMAC = DEFAULT_MAC;
		}
		
		// Obtain the host name of the computer.
		String computerName = getComputerName();
		if (computerName == null) {
			// The default host name.
			computerName = DEFAULT_HOSTNAME;
		}
		
		try {
			// Create the prepared statement.
			if (preparedStatement != null)
				preparedStatement.close();
			preparedStatement = connection.prepareStatement(INSERT_USER_SQL);
			
			// Push the parameters.
			preparedStatement.setString(1, keyUserMAC);
			preparedStatement.setString(2, computerName);
			preparedStatement.setString(3, keyUserMAC);
			
			// Execute the prepared statement.
			preparedStatement.execute();
			
			// Log information.
			AppLogger.logDebug("Inserted user information in the table.", getClass());
			
			return true;
			
		} catch (SQLException e) {
			// Save the error details.
			errorDetails = e.getMessage();
			// Set the error message.
			errorMessage = XBMPAddon.getBundle().getString("error.database.insert.user");
			// Log error.
			AppLogger.logError("Could not insert user information.", e, getClass());
			
			// Perform a roll back.
			rollBack();
			
			return false;
		}
	}
	
	
	/**
	 * Obtains the MD5 checksum of the file located at the provided path.
	 * 
	 * @param path The file path.
	 * 
	 * @return The MD5 checksum of the file, {@code null} if it could not be obtained.
	 */
	private String getMD5(String path) {
		FileImageInputStream fis = null;
		byte[] dataBytes = new byte[2048];
		int nread;
		byte[] mdbytes = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			fis = new FileImageInputStream(new File(path));
			
			// The file is read in 2048-byte chunks until read() returns no more data.
			while ((nread = fis.read(dataBytes)) > 0) {
				md.update(dataBytes, 0, nread);
			}
			
			mdbytes = md.digest();
		} catch (IOException | NoSuchAlgorithmException e) {
			// Log exception.
			AppLogger.logError("Couldn't get MD5 of profile.", e, getClass());
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
					
				} catch (IOException e) {
				}
			}
		}
		
		// A 16-byte digest becomes 32 hex characters, the same length as the default key.
		String md5 = HexUtils.byteArrayToHexString(mdbytes);
		
		// Log the operation.
		AppLogger.logDebug(String.format("Obtained MD5 of profile '%s': %s", path, md5), getClass());
		
		return md5;
	}
	
	/**
	 * Returns the host name of the computer.
	 * 
	 * @return The host name of the computer.
	 */
	private String getComputerName() {
		String hostName = null;
		
		try {
			hostName = InetAddress.getLocalHost().getHostName();
			
		} catch (UnknownHostException e) {
			// Log exception.
			AppLogger.logError("Could not resolve host name of the computer.", e, getClass());
			return null;
		}
		
		// Log the operation.
		AppLogger.logDebug(String.format("Obtained host name the computer: %s", hostName), getClass());
		
		return hostName;
	}
	
	/**
	 * Returns the MAC address of the computer.
	 * 
	 * @return The MAC address of the computer, {@code null} if it could not be obtained.
	 */
	private String getMACAddress() {
		byte[] mac;
		StringBuilder macRepresentation;
		
		try {
			// The local host address may resolve to an interface with no hardware address, such as
			// loopback; both cases return null.
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			// The local address may not be bound to any interface with a hardware address.
			if (networkInterface == null)
				return null;
			mac = networkInterface.getHardwareAddress();
			if (mac == null)
				return null;
			
			macRepresentation = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				// Each byte becomes two upper-case hex digits, negative bytes included, so a
				// 6-byte address gives 12 characters.
				macRepresentation.append(String.format("%02X", mac[i]));
			}
		} catch (UnknownHostException | SocketException e) {
			// Log exception.
			AppLogger.logError("Could not get the MAC address of the computer", e, getClass());
			return null;
		}
		
		// Log the operation.
		AppLogger.logDebug(String.format("Obtained MAC address of the computer: %s", 
				macRepresentation.toString()), getClass());
		
		return macRepresentation.toString();
	}
	
	/**
	 * Performs a roll back on the current connection.
	 */
	private void rollBack() {
		try {
			connection.rollback();
			
		} catch (SQLException e) {
			// Log exception.
			AppLogger.logError("Could not perform a database rollback.", e, getClass());
		}
	}
	
	/**
	 * Performs a commit on the current connection.
	 * 
	 * @return {@true} if the commit was successful, {@false} otherwise.
	 */
	private boolean commit() {
		try {
			connection.commit();
			
			return true;
			
		} catch (SQLException e) {
			// Log exception.
			AppLogger.logError("Could not perform a database commit.", e, getClass());
			
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xbmp.app.models.AbstractSessionRecorder#processStarted()
	 */
	@Override
	protected void processStarted() {
		// Do nothing.
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xbmp.app.models.AbstractSessionRecorder#processStopped()
	 */
	@Override
	protected void processStopped() {
		// Only clears the flag; the connection and recording threads see it and finish on their
		// own.
		if (!isRecording())
			return;
		
		// Set the recording status to false.
		setRecording(false);
		
		// Log information.
		AppLogger.logInfo("Stopped database recording operation.", getClass());
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xbmp.app.models.AbstractSessionRecorder#startRecording()
	 */
	@Override
	public boolean startRecording() {
		// Set the status to recording.
		super.setRecording(true);
		
		// Returns at once; connecting happens on the new thread, and failures are reported through
		// notifications, not this return value.
		connectionThread = new ConnectionThread(); 
		connectionThread.start();
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xbmp.app.models.AbstractSessionRecorder#saveProgrammingRegistry(com.pelviza.xbmp.app.models.ProgrammingRegistry)
	 */
	@Override
	protected void saveProgrammingRegistry(ProgrammingRegistry registry) {
		// Null registries are ignored and never reach the queue.
		if (registry == null)
			return;
		
		// Add the programming registry in the queue.
		programmingRecordsQueue.add(registry);
	}

	/*************************************************************************************
	 ********************************* Inner Components **********************************
	 *************************************************************************************/
	
	/**
	 * Thread class in charge of reconnecting to the database 
	 * if the connection is lost during a recording operation.
	 */
	private class ConnectionThread extends Thread {
		@Override
		public void run() {
			
			// One recording thread is started per connection attempt; this thread blocks until it
			// ends.
			while (isRecording()) {
				synchronized (lock) {
					// Create the recording thread. It is started while the lock is held, so its
					// notification cannot come before the wait below.
					recordingThread = new RecordingThread();
					recordingThread.start();
					
					try {
						// An interrupt is treated like a normal finish of the recording thread.
						lock.wait();
					} catch (InterruptedException e) {
					}
					
					Map<String, Object> dataMap = new HashMap<String, Object>();
					dataMap.put(EventConstants.TOPIC_PROPERTY_STARTED, false);
					
					// Sent every time a recording thread ends, whether it failed or was stopped.
					eventBroker.send(EventConstants.TOPIC_RECORD_SQL, dataMap);
				}
				
				isFirstConnection = false;
				
				// Check if the recording is active.
				if (isRecording()) {
					// Building the database disconnection information.
					String dbDisconnectedInfo = XBMPAddon.getBundle().getString("database.notification.disconnected");
					// errorMessage is set by whichever step failed; without one, the generic
					// disconnection text is shown.
					if (errorMessage != null) {
						dbDisconnectedInfo = MessageFormat.format(XBMPAddon.getBundle().getString("error.database.communication_lost"), errorMessage);
					}
					
					ArrayList<Action> actions = new ArrayList<Action>();
					
					// Add an action for seeing the error details when there are any.
					if (errorDetails != null) {
						// Add an action for seeing the details.
						actions.add(new Action(XBMPAddon.getBundle().getString("general.details"), new Consumer<ActionEvent>() {
							/* (non-Javadoc)
							 * @see java.util.function.Consumer#accept(java.lang.Object)
							 */
							@Override
							public void accept(ActionEvent t) {
								XBMPAddon.openError(XBMPAddon.getBundle().getString("error.database_title"), errorDetails);
							}
						}));
					}
					
					Map<String, Object> dataMap = new HashMap<String, Object>();
					dataMap.put(EventConstants.TOPIC_PROPERTY_NOTIFICATION_DATA, new NotificationData(dbDisconnectedInfo, ImagesBundle.getImage(ImagesBundle.DB_DISCONNECTED), true, true, actions));
					eventBroker.send(EventConstants.TOPIC_SHOW_NOTIFICATION, dataMap);
					
					// Wait 15 seconds to reconnect.
					for (int i = 0; i < RECONNECTION_TIMEOUT && isRecording(); i++) {
						try {
							Thread.sleep(1000);
							
						} catch (InterruptedException e) {
						}
					}
					
					// Log information.
					AppLogger.logDebug("Trying to reconnect to the database server...", getClass());
				}
			}
			
			// Check if the application was stopped. Without any connection made, there is
			// nothing to write.
			if (!isRecording() && connection != null) {
				// Stop the 'while' loop only when the queue is empty.
				while(true) {
					// If the operation was stopped, check that there are no pending records to insert.
					if (!programmingRecordsQueue.isEmpty()) {
						// Pop the next record to insert.
						ProgrammingRegistry record = programmingRecordsQueue.pop();
						
						boolean success = insertProgrammingRecord(record);
						
						if (!success) {
							// Put the record again on the queue.
							programmingRecordsQueue.add(record);
							
							// Disconnect from the database immediately and finish operation.
							disconnect();
							
							return;
						}
						
						if (!commit()) {
							// Roll back.
							rollBack();
							
							// Disconnect from the database immediately and finish operation.
							disconnect();
							
							return;
						}
						
					} else {
						// Update the session with the final information.
						finishSessionInformation();
						
						// Commit everything.
						if (!commit()) {
							// Roll back.
							rollBack();
							
							// Disconnect from the database immediately and finish operation.
							disconnect();
							
							return;
						}
						
						// Disconnect from the database.
						disconnect();
						
						break;
					}
				}
				
			} else {
				// Disconnect from the database.
				disconnect();
				
			}
		}
	}
	
	/**
	 * Thread class in charge of directly writing the records in the data base.
	 */
	private class RecordingThread extends Thread {
		@Override
		public void run() {
			// Cleared at each attempt so the notification reflects only the latest failure.
			errorMessage = null;
			errorDetails = null;
			
			// Log information.
			AppLogger.logInfo("Started database recording operation.", getClass());
			
			// Connect to the data base.
			if (!connect()) {
				notifyFinished();
				return;
			}
			
			// Initialize the data base.
			if (!initializeDataBase()) {
				notifyFinished();
				return;
			}
			
			// Insert the user information.
			if (!insertUserInformation()) {
				notifyFinished();
				return;
			}
			
			// Insert the profile in the data base.
			if (!insertProfileInformation()) {
				notifyFinished();
				return;
			}
			
			// Insert the session information in the data base.
			if (!insertSessionInformation()) {
				notifyFinished();
				return;
			}
			
			// Commit everything.
			if (!commit()) {
				// Roll back.
				rollBack();
				
				notifyFinished();
				return;
			}
			
			// We are connected and everything is ready for recording.
			if (!isFirstConnection) {
				// Notify re-connection. Do not do it in first connection.
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put(EventConstants.TOPIC_PROPERTY_NOTIFICATION_DATA, new NotificationData(XBMPAddon.getBundle().getString("database.notification.connected"), ImagesBundle.getImage(ImagesBundle.DB_CONNECTED), true, true, null));
				eventBroker.send(EventConstants.TOPIC_SHOW_NOTIFICATION, dataMap);
			}
			
			Map<String, Object> dataMap2 = new HashMap<String, Object>();
			dataMap2.put(EventConstants.TOPIC_PROPERTY_STARTED, true);
			
			eventBroker.send(EventConstants.TOPIC_RECORD_SQL, dataMap2);
			
			while(true) {
				// On a stop this thread returns without disconnecting; the connection thread
				// drains the rest of the queue on the same connection.
				if (!isRecording()) {
					notifyFinished();
					return;
				}
				
				// Insert all the pending programming records in the data base.
				while (!programmingRecordsQueue.isEmpty()) {
					// Pop the next programming record to insert it in the data base.
					ProgrammingRegistry record = programmingRecordsQueue.pop();
					
					boolean success = insertProgrammingRecord(record);
					
					if (!success) {
						// Put the record again on the queue.
						programmingRecordsQueue.add(record);
						
						notifyFinished();
						
						// Finish the thread.
						return;
					}
					
					if (!commit()) {
						// Roll back.
						rollBack();
						// Put the record again on the queue, and take it out of the session counts.
						programmingRecordsQueue.add(record);
						numRecords--;
						if (record.getStatus() == ProgrammingStatus.ERROR)
							numErrors--;
						
						notifyFinished();
						
						// Finish the thread.
						return;
					}
				}
				
				// Sleep for 50ms.
				try {
					// Polls the queue every 50 ms instead of blocking on it, so a stop is seen
					// within one interval.
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		}
		
		/**
		 * Notifies the connection thread that this one has finished.
		 */
		private void notifyFinished() {
			// Wakes the connection thread waiting in its lock.wait() call.
			synchronized (lock) {
				lock.notify();
			}
		}
	}
}
/*************************************************************************************
 ******************************** End of Inner Components ****************************
 *************************************************************************************/
