/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): when a profile flashes the radio
 * firmware. The profile file names it by its constant name.
 */
package com.pelviza.xctung.firmware.models;

/**
 * The flash policy of a profile.
 */
public enum FlashFirmwareAction {

	ALWAYS("Always"), //$NON-NLS-1$
	DIFFERENT_VERSION("Only if the version differs"), //$NON-NLS-1$
	NEVER("Never"); //$NON-NLS-1$

	private final String description;

	FlashFirmwareAction(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Returns the action with the given description or constant name.
	 *
	 * @param text The description or name.
	 * @return The action, {@code null} if none matches.
	 */
	public static FlashFirmwareAction get(String text) {
		for (FlashFirmwareAction action : values()) {
			if (action.description.equalsIgnoreCase(text) || action.name().equalsIgnoreCase(text))
				return action;
		}
		return null;
	}
}
