/*
 * Stand-in for the maker's XBee library (com.pelviza.xbee): the serial port drivers it can use.
 */
package com.pelviza.xbee.models;

/**
 * Serial port interfaces.
 */
public enum SerialPortInterface {
	JAVAFTD2XX
}
