/*
 * Stand-in for the maker's XBee library (com.pelviza.xbee): hexadecimal helpers.
 */
package com.pelviza.xbee.utils;

/**
 * Hexadecimal helpers.
 */
public class HexUtils {

	private HexUtils() {
	}

	/**
	 * Returns the bytes as upper-case hexadecimal text.
	 *
	 * @param bytes The bytes.
	 * @return The text.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02X", b)); //$NON-NLS-1$
		return text.toString();
	}
}
