/*
 * Stand-in for the maker's profile and firmware library (com.pelviza.xctung): a profile or firmware file
 * that can't be read.
 */
package com.pelviza.xctung.firmware.exceptions;

/**
 * Thrown when a profile or firmware definition can't be parsed.
 */
public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}

	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
