package com.pelviza.xbmp.app.models;

import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.utils.ImagesBundle;

import java.util.HashMap;

/**
 * Enumeration that represents the possible status of programming process. This 
 * status is indicated by each {@code ProgrammingRegistry}.
 */
public enum ProgrammingStatus {

	// Enumeration values.
	/**
	 * The module is waiting to be programmed.
	 */
	WAITING(0, XBMPAddon.getBundle().getString("general.waiting"), ImagesBundle.STATUS_WAIT),
	
	/**
	 * The programming process of the module is in progress.
	 */
	IN_PROGRESS(1, XBMPAddon.getBundle().getString("general.in_progress"), ImagesBundle.STATUS_PROGRESS),
	
	/**
	 * The programming process of the module succeed.
	 */
	SUCCESS(2, XBMPAddon.getBundle().getString("general.success"), ImagesBundle.STATUS_SUCCESS),
	
	/**
	 * The programming process of the module failed.
	 */
	ERROR(3, XBMPAddon.getBundle().getString("general.error"), ImagesBundle.STATUS_ERROR);
	
	// Variables.
	private int statusID;
	/**
	 * Localized text, so get(String) matches only text from the same bundle and locale.
	 */
	private String description;
	/**
	 * A resource path relative to the application. Loading the image is left to the caller.
	 */
	private String imagePath;
	
	/**
	 * Maps each status ID to its constant. IDs run from 0 to 3 and must stay unique, or later
	 * entries replace earlier ones.
	 */
	private static HashMap<Integer, ProgrammingStatus> lookupTable;
	
	// Static block in charge of initializing the lookup table.
	static {
		// Enum constants are built before this block runs, so values() already returns all four
		// statuses.
		lookupTable = new HashMap<>();
		
		for (ProgrammingStatus status : ProgrammingStatus.values())
			lookupTable.put(status.getStatusID(), status);
	}
	
	/**
	 * Enumerator that defines the possible status of programming process. This
	 * status is indicated by each {@code ProgrammingRegistry}.
	 * 
	 * Constructor.
	 * 
	 * @param statusID the status ID.
	 * @param description the status description.
	 * @param imagePath path to the image representing the status.
	 */
	private ProgrammingStatus(int statusID, String description, String imagePath) {
		this.statusID = statusID;
		this.description = description;
		this.imagePath = imagePath;
	}
	
	/**
	 * Returns the status ID identification.
	 * 
	 * @return the status ID identification.
	 */
	public int getStatusID() {
		return statusID;
	}
	
	/**
	 * Returns the status description.
	 * 
	 * @return the status description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the path to the image representing the status.
	 *
	 * @return the path to the image representing the status.
	 */
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Returns the programming status associated with the given description 
	 * or {@code null} if it does not exist.
	 * 
	 * @param description the description of the status to find.
	 * 
	 * @return the programming status associated with the given description 
	 * or {@code null} if it does not exist.
	 */
	public static ProgrammingStatus get(String description) {
		// A linear scan over the constants. A null or unknown description returns null.
		for (ProgrammingStatus status : ProgrammingStatus.values())
			if (status.getDescription().equals(description))
				return status;
			
		return null;
	}
}
