/*
 * Registers the default values for the general and recording preference keys from
 * PreferenceConstants in the preference store that XBMPAddon returns. The getDefault methods of
 * GeneralPreferencesManager and RecordingPreferencesManager read these values back from the same
 * store and keys.
 */
package com.pelviza.xbmp.app.preferences;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.xbmp.app.addon.XBMPAddon;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * The class used to initialize default XBMP preference values.
 *
 */
public class XBMPPreferencesInitializer extends AbstractPreferenceInitializer {
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
     */
    @Override
    public void initializeDefaultPreferences() {
        // Get preference store.
        EFXPreferenceStore store = XBMPAddon.getPreferenceStore();
        
        // General preferences.
        store.setDefault(PreferenceConstants.PREF_SHOW_INFO, PreferenceConstants.DEFAULT_SHOW_INFO);
        // Both show flags default to true, so the tips dialog and the modem USB drivers warning
        // are shown until turned off.
        store.setDefault(PreferenceConstants.PREF_SHOW_MODEM_USB_DRIVERS_WARNING, PreferenceConstants.DEFAULT_SHOW_MODEM_USB_DRIVERS_WARNING);

        store.setDefault(PreferenceConstants.PREF_GENERAL_PROGRAM_RETRIES, PreferenceConstants.DEFAULT_GENERAL_PROGRAM_RETRIES);
        // The logo path defaults to an empty string.
        store.setDefault(PreferenceConstants.PREF_GENERAL_LOGO_PATH, PreferenceConstants.DEFAULT_GENERAL_LOGO_PATH);
        store.setDefault(PreferenceConstants.PREF_GENERAL_OVERRIDE_SCRIPTS_TIMEOUT, PreferenceConstants.DEFAULT_OVERRIDE_SCRIPTS_TIMEOUT);
        // Pre and post script timeouts share the default of 300. getDefaultScriptsTimeout reads
        // only the pre key, so it matches the post default only while both lines use this
        // constant.
        store.setDefault(PreferenceConstants.PREF_GENERAL_PRE_SCRIPT_TIMEOUT, PreferenceConstants.DEFAULT_SCRIPTS_TIMEOUT);
        store.setDefault(PreferenceConstants.PREF_GENERAL_POST_SCRIPT_TIMEOUT, PreferenceConstants.DEFAULT_SCRIPTS_TIMEOUT);
        
        // Recording preferences.
        store.setDefault(PreferenceConstants.PREF_RECORDING_RECORD_DATABASE, PreferenceConstants.DEFAULT_RECORDING_RECORD_DATABASE);
        store.setDefault(PreferenceConstants.PREF_RECORDING_DB_HOSTNAME, PreferenceConstants.DEFAULT_RECORDING_DB_HOSTNAME);
        // The database port defaults to 3306, while host name, user and password default to empty
        // strings.
        store.setDefault(PreferenceConstants.PREF_RECORDING_DB_PORT, PreferenceConstants.DEFAULT_RECORDING_DB_PORT);
        store.setDefault(PreferenceConstants.PREF_RECORDING_DB_USER, PreferenceConstants.DEFAULT_RECORDING_DB_USER);
        store.setDefault(PreferenceConstants.PREF_RECORDING_DB_PASSWORD, PreferenceConstants.DEFAULT_RECORDING_DB_PASSWORD);
    }
}
