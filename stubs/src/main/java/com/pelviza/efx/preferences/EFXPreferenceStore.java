/*
 * Stand-in for the maker's preferences library (com.pelviza.efx.preferences): a preference store over the
 * Eclipse preferences of a plug-in, its instance scope for the values and its default scope for the
 * defaults, so values persist between runs.
 */
package com.pelviza.efx.preferences;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The preference store of a plug-in.
 */
public class EFXPreferenceStore {

	private final String pluginId;

	public EFXPreferenceStore(String pluginId) {
		this.pluginId = pluginId;
	}

	public boolean getBoolean(String key) {
		return instance().getBoolean(key, getDefaultBoolean(key));
	}

	public int getInt(String key) {
		return instance().getInt(key, getDefaultInt(key));
	}

	public String getString(String key) {
		return instance().get(key, getDefaultString(key));
	}

	public boolean getDefaultBoolean(String key) {
		return defaults().getBoolean(key, false);
	}

	public int getDefaultInt(String key) {
		return defaults().getInt(key, 0);
	}

	public String getDefaultString(String key) {
		return defaults().get(key, ""); //$NON-NLS-1$
	}

	public void setBoolean(String key, boolean value) {
		instance().putBoolean(key, value);
		save();
	}

	public void setInt(String key, int value) {
		instance().putInt(key, value);
		save();
	}

	public void setString(String key, String value) {
		instance().put(key, value);
		save();
	}

	public void setDefault(String key, boolean value) {
		defaults().putBoolean(key, value);
	}

	public void setDefault(String key, int value) {
		defaults().putInt(key, value);
	}

	public void setDefault(String key, String value) {
		defaults().put(key, value);
	}

	private IEclipsePreferences instance() {
		return InstanceScope.INSTANCE.getNode(pluginId);
	}

	private IEclipsePreferences defaults() {
		return DefaultScope.INSTANCE.getNode(pluginId);
	}

	private void save() {
		try {
			instance().flush();
		} catch (BackingStoreException e) {
			System.err.println("Could not save the preferences of " + pluginId + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
