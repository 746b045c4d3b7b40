/*
 * Stand-in for the maker's XBee library (com.pelviza.xbee): the hardware versions the application tells
 * apart. The codes are this stand-in's own; the README lists them.
 */
package com.pelviza.xbee.models;

/**
 * Hardware versions.
 */
public enum HardwareVersionEnum {

	XBEE3(0x50),
	CELLULAR_CAT1_LTE_VERIZON(0x51),
	CELLULAR_3_CAT1_LTE_ATT(0x52),
	CELLULAR_3_LTE_M_ATT(0x53),
	CELLULAR_3_CAT1_LTE_VERIZON(0x54),
	CELLULAR_3_LTE_M_TELIT(0x55),
	UNKNOWN(-1);

	private final int value;

	HardwareVersionEnum(int value) {
		this.value = value;
	}

	/**
	 * Returns the hardware version with the given code.
	 *
	 * @param value The code.
	 * @return The version, {@link #UNKNOWN} for other codes.
	 */
	public static HardwareVersionEnum get(int value) {
		for (HardwareVersionEnum version : values()) {
			if (version.value == value)
				return version;
		}
		return UNKNOWN;
	}
}
