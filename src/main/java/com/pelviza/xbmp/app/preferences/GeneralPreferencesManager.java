package com.pelviza.xbmp.app.preferences;

import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_GENERAL_LOGO_PATH;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_GENERAL_OVERRIDE_SCRIPTS_TIMEOUT;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_GENERAL_POST_SCRIPT_TIMEOUT;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_GENERAL_PRE_SCRIPT_TIMEOUT;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_GENERAL_PROGRAM_RETRIES;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_LAST_PROFILES;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_SHOW_INFO;
import static com.pelviza.xbmp.app.preferences.PreferenceConstants.PREF_SHOW_MODEM_USB_DRIVERS_WARNING;

import com.pelviza.xbmp.app.addon.XBMPAddon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides utility methods to manage general preferences.
 *
 */
public class GeneralPreferencesManager {
    
    // Constants.
    private static final String PROFILES_SPLIT = "@@";
    /**
     * Upper bound for the stored recent-profiles list.
     */
    private static final int LAST_PROFILES_MAX_LENGTH = 5;
    
    /**
     * Returns the maximum allowed program retries.
     * <p>Get value from app preferences.</p>
     *
     * @return The maximum allowed program retries.
     */
    public static int getProgramRetries() {
        // Returns the stored value, or the registered default (3) when none was set.
        return XBMPAddon.getPreferenceStore().getInt(PREF_GENERAL_PROGRAM_RETRIES);
    }
    
    /**
     * Sets the maximum allowed program retries.
     * <p>Set value in app preferences.</p>
     *
     * @param retries The maximum allowed program retries.
     */
    public static void setProgramRetries(int retries) {
        XBMPAddon.getPreferenceStore().setInt(PREF_GENERAL_PROGRAM_RETRIES, retries);
    }
    
    /**
     * Returns the default value for the maximum allowed program retries.
     * <p>Get value from app preferences.</p>
     * 
     * @return The default value for the maximum allowed program retries.
     */
    public static int getDefaultProgramRetries() {
        // Default registered by XBMPPreferencesInitializer from PreferenceConstants.
        return XBMPAddon.getPreferenceStore().getDefaultInt(PREF_GENERAL_PROGRAM_RETRIES);
    }
    
    /**
     * Returns the path of the logo file to be used in the reports.
     * <p>Get value from app preferences.</p>
     *
     * @return The path of the logo file to be used in the reports.
     */
    public static String getLogoPath() {
        return XBMPAddon.getPreferenceStore().getString(PREF_GENERAL_LOGO_PATH);
    }
    
    /**
     * Sets the path of the logo file to be used in the reports.
     * <p>Set value in app preferences.</p>
     *
     * @param logoPath The path of the logo file to be used in the reports.
     */
    public static void setLogoPath(String logoPath) {
        XBMPAddon.getPreferenceStore().setString(PREF_GENERAL_LOGO_PATH, logoPath);
    }
    
    /**
     * Returns the default value for the path of the logo file to be used in the 
     * reports.
     * <p>Get value from app preferences.</p>
     * 
     * @return The default value for the path of the logo file to be used in the
     *          reports.
     */
    public static String getDefaultLogoPath() {
        // Default is the empty string.
        return XBMPAddon.getPreferenceStore().getDefaultString(PREF_GENERAL_LOGO_PATH);
    }
    
    /**
     * Returns the absolute paths of the last profile files used by the user.
     * 
     * <p>Get the paths from application preferences.</p>
     * 
     * @return List of absolute paths of the last profiles used by the user.
     */
    public static List<String> getLastProfilesPaths() {
        // Obtain list of profiles paths from preferences.
        List<String> profiles = new ArrayList<>();
        // All paths live in one string joined by "@@". An empty preference splits into a single
        // empty element, which the filter below drops.
        String[] strProfiles = XBMPAddon.getPreferenceStore().getString(PREF_LAST_PROFILES).split(PROFILES_SPLIT);
        for (int i = 0; i < strProfiles.length; i++) {
            // Blank or whitespace-only pieces are skipped. Kept entries are not trimmed.
            if (strProfiles[i].trim().length() > 0)
                profiles.add(strProfiles[i]);
        }
        
        return profiles;
    }

    /**
     * Adds a new path to the preferences list of last profiles used.
     * 
     * <p>Repeated paths will be removed from the preference list and placed at the beginning of it.</p>
     * 
     * @param path Absolute path to the last profile used ,in OS dependent format.
     */
    public static void addLastProfilePath(String path) {
        List<String> profiles = getLastProfilesPaths();
        
        // Remove old path entries from the profiles list.
        String str = "";
        // Matching ignores case, so paths that differ only in case collapse into the newly given
        // spelling.
        Iterator<String> iterator = profiles.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equalsIgnoreCase(path))
                iterator.remove();
        }
        // Inserting after the removal makes the newest path first with no duplicate left.
        profiles.add(0, path); // Add on 0 to place it at the beginning of the list.
        
        // We will only keep the last five profiles paths.
        if (profiles.size() > LAST_PROFILES_MAX_LENGTH)
            profiles.remove(LAST_PROFILES_MAX_LENGTH);
        
        // Generate string to store in preference
        for (String profile : profiles)
            str += profile + PROFILES_SPLIT;
        // Strips the trailing separator, so "a@@b@@" becomes "a@@b". The list holds at least the
        // new path, so the string is never shorter than the separator.
        str = str.substring(0, str.length() - PROFILES_SPLIT.length());
        
        // Save string in preferences.
        XBMPAddon.getPreferenceStore().setString(PREF_LAST_PROFILES, str);
    }
    
    /**
     * Returns whether the 'XBMP Initial Tips Dialog' should be displayed when the user runs the application.
     * 
     * <p>Get the value from application preferences.</p>
     * 
     * @return {@code true} to show the 'XBMP Initial Tips Dialog'.
     */
    public static boolean showInfoDialog() {
        return XBMPAddon.getPreferenceStore().getBoolean(PREF_SHOW_INFO);
    }
    
    /**
     * Sets whether the 'XBMP Initial Tips Dialog' should be displayed when the user runs the application.
     * 
     * <p>Sets the value in application preferences.</p>
     * 
     * @param show {@code true} to show the 'XBMP Initial Tips Dialog'.
     */
    public static void setShowInfoDialog(boolean show) {
        XBMPAddon.getPreferenceStore().setBoolean(PREF_SHOW_INFO, show);
    }
    
    /**
     * Returns whether the default scripts timeout should be overridden when 
     * execution in the boards.
     * <p>Get value from app preferences.</p>
     * 
     * @return {@code true} if the default scripts timeout should be 
     *     overridden, {@code false} otherwise.
     */
    public static boolean getOverrideScriptsTimeout() {
        // Default is false.
        return XBMPAddon.getPreferenceStore().getBoolean(PREF_GENERAL_OVERRIDE_SCRIPTS_TIMEOUT);
    }
    
    /**
     * Sets whether the default scripts timeout should be overridden when 
     * execution in the boards.
     * <p>Set value in app preferences.</p>
     *
     * @param override {@code true} if the default scripts timeout should be 
     *     overridden, {@code false} otherwise.
     */
    public static void setOverrideScriptsTimeout(boolean override) {
        XBMPAddon.getPreferenceStore().setBoolean(PREF_GENERAL_OVERRIDE_SCRIPTS_TIMEOUT, override);
    }
    
    /**
     * Returns the default value for whether the default scripts timeout should 
     * be overridden when execution in the boards.
     * <p>Get value from app preferences.</p>
     * 
     * @return The default value for whether the default scripts timeout should
     *          be overridden when execution in the boards.
     */
    public static boolean getDefaultOverrideScriptsTimeout() {
        return XBMPAddon.getPreferenceStore().getDefaultBoolean(PREF_GENERAL_OVERRIDE_SCRIPTS_TIMEOUT);
    }
    
    /**
     * Returns the timeout for the pre programming script execution.
     * <p>Get value from app preferences.</p>
     * 
     * @return The timeout for the pre programming script execution.
     */
    public static int getPreScriptTimeout() {
        return XBMPAddon.getPreferenceStore().getInt(PREF_GENERAL_PRE_SCRIPT_TIMEOUT);
    }
    
    /**
     * Sets the timeout for the pre programming script execution.
     * <p>Set value in app preferences.</p>
     * 
     * @param value The timeout for the pre programming script execution.
     */
    public static void setPreScriptTimeout(int value) {
        XBMPAddon.getPreferenceStore().setInt(PREF_GENERAL_PRE_SCRIPT_TIMEOUT, value);
    }
    
    /**
     * Returns the timeout for the post programming script execution.
     * <p>Get value from app preferences.</p>
     * 
     * @return The timeout for the post programming script execution.
     */
    public static int getPostScriptTimeout() {
        return XBMPAddon.getPreferenceStore().getInt(PREF_GENERAL_POST_SCRIPT_TIMEOUT);
    }
    
    /**
     * Sets the timeout for the post programming script execution.
     * <p>Set value in app preferences.</p>
     * 
     * @param value The timeout for the post programming script execution.
     */
    public static void setPostScriptTimeout(int value) {
        XBMPAddon.getPreferenceStore().setInt(PREF_GENERAL_POST_SCRIPT_TIMEOUT, value);
    }
    
    /**
     * Returns the default value for the pre script execution.
     * <p>Get value from app preferences.</p>
     * 
     * @return The default value for the pre script execution.
     */
    public static int getDefaultScriptsTimeout() {
        // Reads the pre-script key's default. The initializer gives both script keys the same
        // constant, so it also matches the post-script default.
        return XBMPAddon.getPreferenceStore().getDefaultInt(PREF_GENERAL_PRE_SCRIPT_TIMEOUT);
    }
    
    /**
     * Returns whether the modem USB drivers warning should be displayed when 
     * the user runs a data sending service from the main view.
     * 
     * <p>Get the value from application preferences.</p>
     * 
     * @return {@code true} to show the modem USB drivers warning.
     */
    public static boolean showModemUsbDriversWarning() {
        return XBMPAddon.getPreferenceStore().getBoolean(PREF_SHOW_MODEM_USB_DRIVERS_WARNING);
    }
    
    /**
     * Sets whether the modem USB drivers warning should be displayed when the 
     * user runs a data sending service from the main view.
     * 
     * <p>Sets the value in application preferences.</p>
     * 
     * @param show {@code true} to show the modem USB drivers warning.
     */
    public static void setShowModemUsbDriversWarning(boolean show) {
        XBMPAddon.getPreferenceStore().setBoolean(PREF_SHOW_MODEM_USB_DRIVERS_WARNING, show);
    }
}
