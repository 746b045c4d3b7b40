package com.pelviza.xbmp.app.preferences;

import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_RECORDING_DB_HOSTNAME;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_RECORDING_DB_PASSWORD;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_RECORDING_DB_PORT;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_RECORDING_DB_USER;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_RECORDING_RECORD_DATABASE;

import com.pelviza.xbmp.app.addon.XBMPAddon;

/**
 * This class provides utility methods to manage recording preferences.
 *
 */
public class RecordingPreferencesManager {
    
    /**
     * Returns whether the database records are enabled.
     * <p>Get value from app preferences.</p>
     *
     * @return {@code true} if the database records are enabled, 
     *     {@code false} otherwise.
     */
    public static boolean isDatabaseRecordEnabled() {
        // Default is false, so database recording is off until enabled.
        return XBMPAddon.getPreferenceStore().getBoolean(PREF_RECORDING_RECORD_DATABASE);
    }
    
    /**
     * Sets whether the database records are enabled.
     * <p>Set value in app preferences.</p>
     *
     * @param enabled {@code true} if the database records are enabled, 
     *     {@code false} otherwise.
     */
    public static void enableDatabaseRecord(boolean enabled) {
        XBMPAddon.getPreferenceStore().setBoolean(PREF_RECORDING_RECORD_DATABASE, enabled);
    }
    
    /**
     * Returns the default value for whether the database records are enabled.
     * <p>Get value from app preferences.</p>
     * 
     * @return The default value for whether the database records are enabled.
     */
    public static boolean getDefaultDatabaseRecordEnabled() {
        // Returns the registered default, not the current value.
        return XBMPAddon.getPreferenceStore().getDefaultBoolean(PREF_RECORDING_RECORD_DATABASE);
    }
    
    /**
     * Returns the host name where the database is inserted.
     * <p>Get value from app preferences.</p>
     *
     * @return The host name where the database is inserted.
     */
    public static String getDatabaseHostname() {
        // Empty string unless the user has configured a host.
        return XBMPAddon.getPreferenceStore().getString(PREF_RECORDING_DB_HOSTNAME);
    }
    
    /**
     * Sets the host name where the database is inserted.
     * <p>Set value in app preferences.</p>
     *
     * @param hostname The host name where the database is inserted.
     */
    public static void setDatabaseHostname(String hostname) {
        XBMPAddon.getPreferenceStore().setString(PREF_RECORDING_DB_HOSTNAME, hostname);
    }
    
    /**
     * Returns the default value for the host name where the database is inserted.
     * <p>Get value from app preferences.</p>
     * 
     * @return The default value for the host name where the database is 
     *     inserted.
     */
    public static String getDefaultDatabaseHostname() {
        return XBMPAddon.getPreferenceStore().getDefaultString(PREF_RECORDING_DB_HOSTNAME);
    }
    
    /**
     * Returns the port to access the database from a client.
     * 
     * <p>It is 3306 by default.</p>
     * 
     * <p>Get value from app preferences.</p>
     * 
     * @return The port to access the database from a client.
     */
    public static int getDatabasePort() {
        // Returns 3306 from PreferenceConstants when no port was stored.
        return XBMPAddon.getPreferenceStore().getInt(PREF_RECORDING_DB_PORT);
    }
    
    /**
     * Sets the port to access the database from a client.
     * 
     * <p>Set value in app preferences.</p>
     * 
     * @param port The port to access the database from a client.
     */
    public static void setDatabasePort(int port) {
        XBMPAddon.getPreferenceStore().setInt(PREF_RECORDING_DB_PORT, port);
    }
    
    /**
     * Returns the default database port.
     * 
     * <p>It is 3306 by default.</p>
     * 
     * <p>Get value from app preferences.</p>
     * 
     * @return The default database port.
     */
    public static int getDefaultDatabasePort() {
        // Reflects DEFAULT_RECORDING_DB_PORT as registered by the initializer.
        return XBMPAddon.getPreferenceStore().getDefaultInt(PREF_RECORDING_DB_PORT);
    }
    
    /**
     * Returns the database host user name.
     * <p>Get value from app preferences.</p>
     * 
     * @return The database host user name.
     */
    public static String getDatabaseUser() {
        return XBMPAddon.getPreferenceStore().getString(PREF_RECORDING_DB_USER);
    }
    
    /**
     * Sets the database host user name.
     * <p>Set value in app preferences.</p>
     * 
     * @param user The database host user name.
     */
    public static void setDatabaseUser(String user) {
        XBMPAddon.getPreferenceStore().setString(PREF_RECORDING_DB_USER, user);
    }
    
    /**
     * Returns the database default host user name.
     * <p>Get value from app preferences.</p>
     * 
     * @return The database default host user name.
     */
    public static String getDefaultDatabaseUser() {
        return XBMPAddon.getPreferenceStore().getDefaultString(PREF_RECORDING_DB_USER);
    }
    
    /**
     * Returns the database host user password.
     * <p>Get value from app preferences.</p>
     * 
     * @return The database host user password.
     */
    public static String getDatabasePassword() {
        // Read from the same preference store as every other setting. This class applies no
        // transformation to it.
        return XBMPAddon.getPreferenceStore().getString(PREF_RECORDING_DB_PASSWORD);
    }
    
    /**
     * Sets the database host user password.
     * <p>Set value in app preferences.</p>
     * 
     * @param password The database host user password.
     */
    public static void setDatabasePassword(String password) {
        // Written to the store as given, like the other string settings.
        XBMPAddon.getPreferenceStore().setString(PREF_RECORDING_DB_PASSWORD, password);
    }
    
    /**
     * Returns the database default host user password.
     * <p>Get value from app preferences.</p>
     * 
     * @return The database default host user password.
     */
    public static String getDefaultDatabasePassword() {
        // Default is the empty string.
        return XBMPAddon.getPreferenceStore().getDefaultString(PREF_RECORDING_DB_PASSWORD);
    }
}
