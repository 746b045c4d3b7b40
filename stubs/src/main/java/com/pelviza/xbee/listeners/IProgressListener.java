/*
 * Stand-in for the maker's XBee library (com.pelviza.xbee): progress of a long module operation.
 */
package com.pelviza.xbee.listeners;

/**
 * Progress callback.
 */
public interface IProgressListener {

	/**
	 * Called as the operation goes on.
	 *
	 * @param percentage The progress, 0 to 100.
	 */
	void progressChanged(int percentage);
}
