/*
 * Stand-in for the maker's UI components library (com.pelviza.efx.uicomponents): version strings of the
 * form 1.2.3.
 */
package com.pelviza.efx.uicomponents.utils;

/**
 * Version helpers.
 */
public class VersionUtils {

	private VersionUtils() {
	}

	/**
	 * Returns whether the text is a version: numbers separated by dots.
	 *
	 * @param text The text.
	 * @return Whether it is a version.
	 */
	public static boolean isVersionString(String text) {
		return text != null && text.matches("\\d+(\\.\\d+)*"); //$NON-NLS-1$
	}

	/**
	 * Compares two versions, number by number.
	 *
	 * @param first The first version.
	 * @param second The second version.
	 * @return 0 when they are equal, 1 when the first is newer, 2 when the second is newer.
	 */
	public static int compareVersions(String first, String second) {
		String[] a = first.split("\\."); //$NON-NLS-1$
		String[] b = second.split("\\."); //$NON-NLS-1$
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? Long.parseLong(a[i]) : 0;
			long y = i < b.length ? Long.parseLong(b[i]) : 0;
			if (x != y)
				return x > y ? 1 : 2;
		}
		return 0;
	}
}
