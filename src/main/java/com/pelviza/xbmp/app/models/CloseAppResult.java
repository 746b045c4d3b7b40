package com.pelviza.xbmp.app.models;

import com.pelviza.xbmp.app.addon.XBMPAddon;

import java.util.HashMap;

/**
 * Enumerator that defines the possible values for the close app result. 
 */
public enum CloseAppResult {

	// Enumeration values.
	SAVE(0, XBMPAddon.getBundle().getString("close_app.save_title")), 
	/**
	 * Descriptions are read from the bundle when the enum is first loaded, so these keys must
	 * exist before any constant is used.
	 */
	EXIT(1, XBMPAddon.getBundle().getString("close_app.exit_title")), 
	CANCEL(2, XBMPAddon.getBundle().getString("close_app.cancel_title"));

	// Variables.
	private int resultID;
	private String description;

	/**
	 * Maps each result ID to its constant. It is filled once, after all constants exist.
	 */
	private static HashMap<Integer, CloseAppResult> lookupTable;

	// Static block in charge of initializing the lookup table.
	static {
		lookupTable = new HashMap<>();

		for (CloseAppResult status : CloseAppResult.values())
			lookupTable.put(status.getResultID(), status);
	}

	/**
	 * Enumerator that defines the possible values for the close app result.
	 * 
	 * Constructor.
	 * 
	 * @param resultID the result ID.
	 * @param description the result description.
	 */
	private CloseAppResult(int resultID, String description) {
		this.resultID = resultID;
		this.description = description;
	}

	/**
	 * Returns the result ID identification.
	 * 
	 * @return the result ID identification.
	 */
	public int getResultID() {
		return resultID;
	}

	/**
	 * Returns the result description.
	 * 
	 * @return the result description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the close app result associated with the given description 
	 * or {@code null} if it does not exist.
	 * 
	 * @param description the description of the result to find.
	 * 
	 * @return the close app result associated with the given description 
	 * or {@code null} if it does not exist.
	 */
	public static CloseAppResult get(String description) {
		// Matching is exact and case-sensitive on the localized text, so the argument must come
		// from the same bundle. A null or unknown description returns null.
		for (CloseAppResult result : CloseAppResult.values())
			if (result.getDescription().equals(description))
				return result;

		return null;
	}
}
