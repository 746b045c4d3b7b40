package com.pelviza.xbmp.app.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Class utility providing several helpers for time-related processes like formatting and
 * pattern matching.
 * 
 *
 */
public class TimeUtils {
	
	// Constants.
	public static final String PATTERN_DURATION = "^([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})$";
	/**
	 * Minutes and seconds, one or two digits each, as in "2:05".
	 */
	public static final String PATTERN_ELAPSED = "^([0-9]{1,2}):([0-9]{1,2})$";
	/**
	 * DateFormat instances are not synchronized. These shared instances must be used from one
	 * thread at a time.
	 */
	public static final SimpleDateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Fixed to the default locale when the class loads. Writers and readers of reports must agree
	 * on it.
	 */
	public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
			DateFormat.MEDIUM, Locale.getDefault());

	/**
	 * Formats the given time in seconds to the (HH:MM:SS or MM:SS) format depending
	 * on the {@code addHours} value.
	 * 
	 * @param time The time (in seconds to format).
	 * @param addHours Indicates if hours should be set in the format.
	 * 
	 * @return The formatted time (HH:MM:SS or MM:SS).
	 */
	public static String formatTime(long time, boolean addHours) {
		// Get hours, minutes and seconds.
		long hours = 0, min = 0, sec = 0;
		// For example, 3725 s gives 01:02:05 with hours, or 62:05 without them.
		sec = time % 60;
		min = time % 3600 / 60;
		hours = time / 3600;

		StringBuilder sb = new StringBuilder();
		// Single digits get a leading zero. Values of 100 or more print in full, and minutes can
		// exceed 59 when hours are folded in.
		if (addHours) {
			// Append hours.
			sb.append(String.valueOf(hours).length() == 1 ? "0" + String.valueOf(hours) : String.valueOf(hours));
			sb.append(":");
		} else {
			// Add hours to minutes.
			min += hours * 60;
		}
		// Append minutes.
		sb.append(String.valueOf(min).length() == 1 ? "0" + String.valueOf(min) : String.valueOf(min));
		sb.append(":");
		// Append seconds.
		sb.append(String.valueOf(sec).length() == 1 ? "0" + String.valueOf(sec) : String.valueOf(sec));
		return sb.toString();
	}
}
