/*
 * Stand-in for the maker's XBee library (com.pelviza.xbee): the protocols of XBee firmwares.
 */
package com.pelviza.xbee.models;

/**
 * XBee protocols.
 */
public enum XBeeProtocol {
	ZIGBEE, DIGI_MESH, RAW_802_15_4, CELLULAR, UNKNOWN
}
