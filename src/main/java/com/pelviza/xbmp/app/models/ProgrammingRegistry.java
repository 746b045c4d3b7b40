package com.pelviza.xbmp.app.models;

import com.pelviza.xbmp.app.utils.TimeUtils;

import java.util.Date;

/**
 * Represents an XBee module register indicating the result of bulk
 * programming. Each register contains information about the module that has
 * been used on bulk programming process.
 */
public class ProgrammingRegistry {

	// Attributes.
	/**
	 * The index of the register.
	 */
	private long index;
	
	/**
	 * The XBee module unique address.
	 */
	private String address;
	
	/**
	 * The date the programming process was done.
	 */
	private Date date;
	
	/**
	 * The time spent programming the module.
	 */
	private String elapsed;
	
	/**
	 * The status of the programming process.
	 */
	private ProgrammingStatus status;
	
	/**
	 * The socket where the module is located.
	 */
	private String socket;
	
	/**
	 * The hardware version of the module.
	 */
	private String hwVersion;
	
	/**
	 * The additional details of the programming process.
	 */
	private String details;

	/**
	 * Class constructor. Instantiates a new {@code ProgrammingRegistry} 
	 * object with the given parameters.
	 * 
	 * @param index The index of the register.
	 * @param address The XBee module unique address.
	 * @param date The date time when the programming was done.
	 * @param status The status of the programming operation (see 
	 * 				{@code ProgrammingStatus} enumeration).
	 * @param elapsed The elapsed time programming the module.
	 * @param socket The socket where the module is located.
	 * @param hwVersion The hardware version of the module.
	 * @param details The additional details of the programming process.
	 * 
	 * @see ProgrammingStatus
	 */
	public ProgrammingRegistry(long index, String address, Date date, 
			ProgrammingStatus status, String elapsed, String socket, 
			String hwVersion, String details) {
		// No argument is checked. Null values are stored and returned by the getters as they are.
		this.index = index;
		this.address = address;
		this.date = date;
		this.elapsed = elapsed;
		this.status = status;
		this.socket = socket;
		this.hwVersion = hwVersion;
		this.details = details;
	}

	/**
	 * Returns the register index.
	 * 
	 * @return The register index.
	 */
	public long getIndex() {
		// The index is whatever the caller supplies. Nothing here keeps it unique or ordered.
		return index;
	}
	
	/**
	 * Sets the given index as register index.
	 *
	 * @param index The index to set.
	 */
	public void setIndex(long index) {
		this.index = index;
	}

	/**
	 * Returns the unique address of the XBee.
	 * 
	 * @return The unique address of the XBee.
	 */
	public String getUniqueAddress() {
		// The field is named address, but its accessors use the name UniqueAddress.
		return address;
	}
	
	/**
	 * Sets the given XBee address as unique address.
	 *
	 * @param address The address to set.
	 */
	public void setUniqueAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns the creation time as a string.
	 * 
	 * @return The creation time as a string.
	 * 
	 * @see Date
	 * @see String
	 */
	public String getDateString() {
		// The output follows the shared TimeUtils.DATE_FORMAT, so changing that format changes
		// every registry's date text.
		return TimeUtils.DATE_FORMAT.format(date);
	}

	/**
	 * Returns the creation date.
	 * 
	 * @return The creation date.
	 * 
	 * @see Date
	 */
	public Date getDate() {
		return date;
	}
	
	/**
	 * Sets the given date as creation date.
	 *
	 * @param date The date to set.
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * Returns the programming status.
	 * 
	 * @return The programming status.
	 * 
	 * @see ProgrammingStatus
	 */
	public ProgrammingStatus getStatus() {
		// ProgrammingSession counts only SUCCESS and ERROR. A registry still WAITING or
		// IN_PROGRESS adds to neither count.
		return status;
	}
	
	/**
	 * Sets the given status as programming status.
	 *
	 * @param status The status to set.
	 */
	public void setStatus(ProgrammingStatus status) {
		this.status = status;
	}

	/**
	 * Returns the time spent programming the module.
	 * 
	 * @return The time spent programming the module.
	 */
	public String getElapsed() {
		// Elapsed time is kept as preformatted text, so sorting or adding it up needs parsing
		// first.
		return elapsed;
	}
	
	/**
	 * Sets the time spent programming the module.
	 * 
	 * @param elapsed The time spent programming the module.
	 */
	public void setElapsed(String elapsed) {
		// Every field has a setter, so a registry can be updated in place as its programming
		// advances.
		this.elapsed = elapsed;
	}

	/**
	 * Returns the socket where module is located.
	 * 
	 * @return The socket where module is located.
	 */
	public String getSocket() {
		return socket;
	}
	
	/**
	 * Sets the given socket as socket where module is located.
	 *
	 * @param socket The socket to set.
	 */
	public void setSocket(String socket) {
		this.socket = socket;
	}
	
	/**
	 * Returns the hardware version of the module.
	 * 
	 * @return The hardware version of the module.
	 */
	public String getHwVersion() {
		return hwVersion;
	}
	
	/**
	 * Sets the given hardware version as hardware version of the module.
	 *
	 * @param hwVersion The hardware version to set.
	 */
	public void setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
	}

	/**
	 * Returns the programming details.
	 * 
	 * @return The programming details.
	 */
	public String getDetails() {
		return details;
	}
	
	/**
	 * Sets the given details as programming details.
	 *
	 * @param details The details to set.
	 */
	public void setDetails(String details) {
		this.details = details;
	}
}
