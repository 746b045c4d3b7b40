package com.pelviza.xbmp.app.preferences;

/**
 * This class holds preference keys, constants and default values.
 *
 */
public class PreferenceConstants {
    
    // Generic preferences.
    /**
     * Preference for storing the last used profiles paths.
     */
    public static final String PREF_LAST_PROFILES = "lastProfiles";
    
    /**
     * Preference for storing the show info flag value.
     */
    public static final String PREF_SHOW_INFO = "showInfo";
    
    /**
     * Preference for storing the modem USB drivers warning show flag value.
     */
    public static final String PREF_SHOW_MODEM_USB_DRIVERS_WARNING = "showModemUsbDriversWarning";
    
    // General preferences.
    /**
     * Preference for the maximum allowed program retries.
     */
    public static final String PREF_GENERAL_PROGRAM_RETRIES = "programRetries";
    
    /**
     * Preference for the absolute path of the logo file to be used in the 
     * reports.
     */
    public static final String PREF_GENERAL_LOGO_PATH = "logoPath";
    
    /**
     * Preference for the overriding scripts timeout flag value.
     */
    public static final String PREF_GENERAL_OVERRIDE_SCRIPTS_TIMEOUT = "overrideScriptsTimeout";
    
    /**
     * Preference for the pre programming script timeout.
     */
    public static final String PREF_GENERAL_PRE_SCRIPT_TIMEOUT = "preScriptTimeout";
    
    /**
     * Preference for the post programming script timeout.
     */
    public static final String PREF_GENERAL_POST_SCRIPT_TIMEOUT = "postScriptTimeout";
    
    
    // Recording preferences.
    /**
     * Preference for the record database flag value.
     */
    public static final String PREF_RECORDING_RECORD_DATABASE = "recordDatabase";
    
    /**
     * Preference for the recordings database host name.
     */
    public static final String PREF_RECORDING_DB_HOSTNAME = "dbHostname";
    
    /**
     * Preference for the recordings database port.
     */
    public static final String PREF_RECORDING_DB_PORT = "dbPort";
    
    /**
     * Preference for the recordings database user name.
     */
    public static final String PREF_RECORDING_DB_USER = "dbUser";
    
    /**
     * Preference for the recordings database user password.
     */
    public static final String PREF_RECORDING_DB_PASSWORD = "dbPassword";
    
    // Default values.
    public static final boolean DEFAULT_SHOW_INFO = true;
    /**
     * Defaults take effect only through XBMPPreferencesInitializer. Changing them affects every
     * user who never set the matching preference.
     */
    public static final boolean DEFAULT_SHOW_MODEM_USB_DRIVERS_WARNING = true;

    /**
     * Default retry count used by the program-retries preference.
     */
    public static final int DEFAULT_GENERAL_PROGRAM_RETRIES = 3;
    /**
     * An empty string marks "no logo path set".
     */
    public static final String DEFAULT_GENERAL_LOGO_PATH = "";
    public static final boolean DEFAULT_OVERRIDE_SCRIPTS_TIMEOUT = false;
    /**
     * Shared by both the pre and post script timeout keys. Changing it moves both defaults
     * together.
     */
    public static final int DEFAULT_SCRIPTS_TIMEOUT = 300;
    
    public static final boolean DEFAULT_RECORDING_RECORD_DATABASE = false;
    /**
     * Empty host, user and password act as "not configured" values.
     */
    public static final String DEFAULT_RECORDING_DB_HOSTNAME = "";
    /**
     * Port used whenever no database port was stored.
     */
    public static final int DEFAULT_RECORDING_DB_PORT = 3306;
    public static final String DEFAULT_RECORDING_DB_USER = "";
    public static final String DEFAULT_RECORDING_DB_PASSWORD = "";
}
