package com.pelviza.xbmp.app.models;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Enumerator that defines the possible filters that can be applied to the 
 * table view of the programming panel.
 */
public enum SearchFilter {

	// Enumeration values.
	UNKNOWN(-1, "", false),
	/**
	 * UNKNOWN has ID -1 and an empty prefix, and is left out of the prefix pattern.
	 */
	ADDR(0, "ADDR:", false),
	BOARD(1, "BOARD:", false),
	SLOT(2, "SLOT:", false),
	STATUS(3, "STATUS:", false);

	// Variables.
	private int id;
	private String prefix;
	/**
	 * Every constant passes false. The prefix pattern is case-insensitive regardless of this flag.
	 */
	private boolean isCaseSensitive;

	private static HashMap<Integer, SearchFilter> lookupTable;

	// Static block in charge of initializing the lookup table.
	static {
		lookupTable = new HashMap<>();

		// Each ID must be unique, or the later filter replaces the earlier one in the table.
		for (SearchFilter filter : SearchFilter.values())
			lookupTable.put(filter.getId(), filter);
	}

	/**
	 * Enumerator that defines the possible filters that can be applied to the
	 * table view of the programming panel.
	 * 
	 * Constructor.
	 * 
	 * @param id the filter ID.
	 * @param prefix the filter prefix.
	 * @param isCaseSensitive whether the filter is case sensitive.
	 */
	private SearchFilter(int id, String prefix, boolean isCaseSensitive) {
		this.id = id;
		this.prefix = prefix;
		this.isCaseSensitive = isCaseSensitive;
	}

	/**
	 * Constructor.
	 *
	 * @param id the filter ID.
	 * @param prefix the filter prefix.
	 */
	private SearchFilter(int id, String prefix) {
		// Defaults isCaseSensitive to false.
		this(id, prefix, false);
	}

	/**
	 * Returns the filter ID identification.
	 * 
	 * @return the filter ID identification.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the filter prefix.
	 * 
	 * @return the filter prefix.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Returns whether the filter is case sensitive.
	 * 
	 * @return whether the filter is case sensitive.
	 */
	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}

	/**
	 * Returns the string pattern to find any one of the search prefixes.
	 *
	 * @return the string pattern to find any one of the search prefixes.
	 */
	public static String getSearchPrefixPatternString() {
		StringBuilder searchTypesPattern = new StringBuilder();
		searchTypesPattern.append("(?:");
		// HashMap iteration order is not defined, so the alternatives can come out in any order.
		// No prefix begins another, so the order does not change what matches.
		for (SearchFilter filter : lookupTable.values()) {
			if (filter.getId() < 0)
				continue;
			// Prefixes are inserted without escaping. They must not contain regex metacharacters,
			// and the current ones use only letters and a colon.
			searchTypesPattern.append(filter.getPrefix() + "|");
		}
		// Drops the trailing "|", giving for example "(?:ADDR:|BOARD:|SLOT:|STATUS:)". This relies
		// on at least one filter with an ID of 0 or more.
		searchTypesPattern.deleteCharAt(searchTypesPattern.length() - 1);
		searchTypesPattern.append(")");

		return searchTypesPattern.toString();
	}

	/**
	 * Returns the pattern to find any one of the search prefixes.
	 *
	 * @return the pattern to find any one of the search prefixes.
	 */
	public static Pattern getSearchPrefixPattern() {
		String patternString = getSearchPrefixPatternString();
		// Case-insensitive with Unicode case folding, so "addr:" matches as well as "ADDR:".
		return Pattern.compile(patternString, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/**
	 * Returns whether the given string matches the regular expression.
	 *
	 * @param input the input string to check its validity.
	 * @param pattern the pattern used to verify the validity of the string.
	 *
	 * @return {@code true} if the input string matches the given pattern, {@code false} otherwise.
	 */
	public boolean stringMatches(String input, Pattern pattern) {
		// Null or empty input returns false without consulting the pattern.
		if (input == null || input.length() == 0)
			return false;

		// matches() needs the whole input to match, not just a part of it.
		return pattern.matcher(input).matches();
	}
}
