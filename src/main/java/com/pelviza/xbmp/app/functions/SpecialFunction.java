package com.pelviza.xbmp.app.functions;

import java.util.HashMap;

/**
 * Maps numeric identifiers to one shared instance of each special function.
 */
public enum SpecialFunction {

	FUNCTION_BLUETOOTH_AUTHENTICATION(1),
	FUNCTION_FILE_SYSTEM_PUB_KEY_CONFIG(2);
	
	// Variables.
	private static HashMap<Integer, SpecialFunction> lookupTable = new HashMap<Integer, SpecialFunction>();
	private int id;
	private AbstractSpecialFunction specialFunction;
	
	/**
	 * Enumerate item constructor.
	 * 
	 * @param id Special function identifier.
	 */
	private SpecialFunction(int id) {
		this.id = id;
		// Each identifier needs a case here. An unlisted one leaves specialFunction null, so get
		// returns null for it.
		switch (id) {
		case 1:
			specialFunction = new BluetoothAuthenticationSpecialFunction();
			break;
		case 2:
			specialFunction = new FileSystemPublicKeyConfigSpecialFunction();
			break;
		default:
			specialFunction = null;
		}
	}
	
	/**
	 * Returns the special function identifier.
	 * 
	 * @return The special function identifier.
	 */
	public int getID() {
		return id;
	}
	
	/**
	 * Returns the special function.
	 * 
	 * @return The special function.
	 */
	public AbstractSpecialFunction getSpecialFunction() {
		return specialFunction;
	}
	
	/**
	 * Retrieves the {@code AbstractSpecialFunction} matching the given identifier.
	 * 
	 * @param id Special function identifier.
	 * @return The {@code AbstractSpecialFunction} object whose identifier is equal to 
	 *         the given id. {@code null} if no {@code AbstractSpecialFunction} object 
	 *         matches the given identifier.
	 */
	public static AbstractSpecialFunction get(int id) {
		// Unknown identifiers, such as 3, return null.
		if (!lookupTable.containsKey(id))
			return null;
		return lookupTable.get(id).getSpecialFunction();
	}
	
	// Fill out the lookup table.
	static {
		// Enum constants are built before this block runs, so values() already holds every
		// constant.
		for (SpecialFunction function : values())
			lookupTable.put(function.getID(), function);
	}
}
