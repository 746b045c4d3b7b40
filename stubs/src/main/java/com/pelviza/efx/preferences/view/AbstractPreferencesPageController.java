/*
 * Stand-in for the maker's preferences library (com.pelviza.efx.preferences): the base of the controller
 * of a preference page shown in the preferences dialog.
 */
package com.pelviza.efx.preferences.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A preference page: it loads, validates, applies and restores its values.
 */
public abstract class AbstractPreferencesPageController {

	private final BooleanProperty dirty = new SimpleBooleanProperty(false);
	private final BooleanProperty pageValid = new SimpleBooleanProperty(true);
	private final StringProperty error = new SimpleStringProperty();

	/**
	 * Shows the stored values.
	 */
	protected abstract void loadSettings();

	/**
	 * Stores the values shown.
	 */
	protected abstract void applySettings();

	/**
	 * Shows the default values.
	 */
	protected abstract void restoreDefaults();

	/**
	 * Checks the values shown, setting the error text and the validity.
	 */
	protected abstract void validatePage();

	protected void setDirty(boolean dirty) {
		this.dirty.set(dirty);
	}

	protected void setError(String error) {
		this.error.set(error);
	}

	protected void setPageValid(boolean valid) {
		pageValid.set(valid);
	}

	public boolean isDirty() {
		return dirty.get();
	}

	public BooleanProperty pageValidProperty() {
		return pageValid;
	}

	public StringProperty errorProperty() {
		return error;
	}
}
