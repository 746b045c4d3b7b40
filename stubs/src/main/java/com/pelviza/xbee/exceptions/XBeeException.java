/*
 * Stand-in for the maker's XBee library (com.pelviza.xbee): an error talking to a port or a module.
 */
package com.pelviza.xbee.exceptions;

/**
 * XBee communication error.
 */
public class XBeeException extends Exception {

	private static final long serialVersionUID = 1L;

	public XBeeException(String message) {
		super(message);
	}
}
