package com.pelviza.xbmp.app;

/**
 * Class to provide all constants used for event topics and properties of the
 * application.
 */
public class EventConstants {

	/** Event topic for Profile selected event. */
	public static final String TOPIC_PROFILE_SELECTED = "PROFILE_SELECTED";
	/** Event topic for Profile loaded event. */
	public static final String TOPIC_PROFILE_LOADED = "PROFILE_LOADED";

	/** Event topic for XBee inserted event. */
	public static final String TOPIC_XBEE_INSERTED = "XBEE_INSERTED";
	/** Event topic for XBee removed event. */
	public static final String TOPIC_XBEE_REMOVED = "XBEE_REMOVED";

	/** Event topic for firmware/configuration upload process started event. */
	public static final String TOPIC_UPDATE_STARTED = "UPDATE_STARTED";
	/** Event topic for firmware/configuration upload process progress event. */
	public static final String TOPIC_UPDATE_PROGRESS = "UPDATE_PROGRESS";
	/** Event topic for firmware/configuration upload process success event. */
	public static final String TOPIC_UPDATE_SUCCESS = "UPDATE_SUCCESS";
	/** Event topic for firmware/configuration upload process error event. */
	public static final String TOPIC_UPDATE_ERROR = "UPDATE_ERROR";

	/** Event topic for board attached event. */
	public static final String TOPIC_BOARD_ATTACHED = "BOARD_ATTACHED";
	/** Event topic for board detached event. */
	public static final String TOPIC_BOARD_DETACHED = "BOARD_DETACHED";

	/** Event topic for stopping services event. */
	public static final String TOPIC_STOP_SERVICES = "STOP_SERVICES";

	/** Event topic for finished firm/conf task. */
	public static final String TOPIC_TASK_FINISHED = "PROGRAMMING_TASK_FINISHED";

	/** Event property for file path. */
	public static final String TOPIC_PROPERTY_FILE = "FILE";
	/** Event property for the slot containing the XBee running firm/conf up. */
	public static final String TOPIC_PROPERTY_XBEE_SLOT = "XBEE_SLOT";
	/** Event property for percentage value. */
	public static final String TOPIC_PROPERTY_PERCENTAGE = "PERCENTAGE";
	/** Event property for error message. */
	public static final String TOPIC_PROPERTY_ERROR_MSG = "ERROR_MSG";
	/** Event property for notifications board. */
	public static final String TOPIC_PROPERTY_BOARD = "XBEE_BOARD";
	/** Event property registry parameter. */
	public static final String TOPIC_PROPERTY_REGISTRY = "REGISTRY";
	/** Event property for program message. */
	public static final String TOPIC_PROPERTY_MSG = "MSG";
	/** Event property for notification data. */
	public static final String TOPIC_PROPERTY_NOTIFICATION_DATA = "NOTIFICATION_DATA";
	/** Event property for started/stopped. */
	public static final String TOPIC_PROPERTY_STARTED = "STARTED";


	/**
	 * Subscribers match these topic values as exact strings. Renaming a value disconnects any
	 * publisher or subscriber that still uses the old one. Flat names without '/' can only be
	 * matched exactly or by a lone "*" wildcard.
	 */
	public static final String TOPIC_START_PROCESS = "START_PROCESS";

	public static final String TOPIC_STOP_PROCESS = "STOP_PROCESS";


	/**
	 * The APP_UPDATE topics are a separate group from the TOPIC_UPDATE_* ones, which the comments
	 * above tie to firmware/configuration uploads. Every value here must stay unique, or one
	 * topic's subscribers would receive the other's events.
	 */
	public static final String TOPIC_APP_UPDATE_SHOW = "APP_UPDATE_SHOW";
	public static final String TOPIC_APP_UPDATE_HIDE = "APP_UPDATE_HIDE";
	public static final String TOPIC_APP_UPDATE_PROGRESS = "APP_UPDATE_PROGRESS";


	/**
	 * Show and hide are separate topics, so a listener must subscribe to both to track the visible
	 * state.
	 */
	public static final String TOPIC_SHOW_NOTIFICATION = "SHOW_NOTIFICATION";

	public static final String TOPIC_HIDE_NOTIFICATION = "HIDE_NOTIFICATION";

	public static final String TOPIC_RECORD_CSV = "RECORD_CSV";

	public static final String TOPIC_RECORD_SQL = "RECORD_SQL";

}
