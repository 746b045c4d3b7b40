package com.pelviza.xbmp.app.utils;

import java.util.regex.Pattern;

public class FilterUtils {
	
	/**
	 * Builds the search pattern, or returns null for a null or empty filter. In regular expression
	 * mode an invalid filter makes Pattern.compile throw PatternSyntaxException.
	 */
	public static Pattern createPattern(String filter, boolean regularExpression, boolean matchCase, boolean wholeWord) {
		if (filter == null || filter.length() == 0)
			return null;
		if (!regularExpression) {
			// \b is added only beside a letter or digit, since next to punctuation it would
			// require a word character there. E.g. "foo*" as a whole word becomes \bfoo.* with no
			// trailing \b.
			int length = filter.length();
			StringBuffer re = new StringBuffer(length + 10);
			// If the first character of the filter is a letter or digit we add \b to the beginning.
			if (wholeWord && length > 0 && Character.isLetterOrDigit(filter.charAt(0)))
				re.append("\\b");
			appendAsRegEx(filter, re);
			// Same as above, only for ending character
			if (wholeWord && length > 0 && Character.isLetterOrDigit(filter.charAt(length - 1)))
				re.append("\\b");
			filter = re.toString();
		} else if (wholeWord) {
			StringBuffer re = new StringBuffer(filter.length() + 10);
			// The non-capturing group makes the boundaries apply to every alternative, e.g. a|b
			// becomes \b(?:a|b)\b.
			re.append("\\b(?:").append(filter).append(")\\b");
			filter = re.toString();
		}
		int flag = Pattern.MULTILINE;
		// UNICODE_CASE extends case-insensitive matching beyond ASCII.
		if (!matchCase) {
			flag |= Pattern.CASE_INSENSITIVE;
			flag |= Pattern.UNICODE_CASE;
		}
		return Pattern.compile(filter, flag);
	}

	/**
	 * Appends the filter to a {@link StringBuffer buffer} as a regular
	 * expression: the asterisk matches any characters, the question mark
	 * matches a single character, regular expression metacharacters are
	 * escaped and a backslash escapes the next character.
	 * 
	 * @param string
	 *            - the filter string to escape.
	 * @param re
	 *            - buffer where to append the escaped string.
	 */
	public static void appendAsRegEx(String string, StringBuffer re) {
		// E.g. "a?.txt" becomes a.\.txt. A backslash before * or ? makes it literal. Before any
		// other character, and at the end, the backslash is kept as a literal backslash.
		boolean escaped = false;
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			switch (ch) {
			case '*':
				if (escaped) {
					re.append ('\\');
					re.append(ch);
					escaped = false;
				} else {
					re.append (".*");
				}
				break;
			case '?':
				if (escaped) {
					re.append('\\');
					re.append(ch);
					escaped = false;
				} else {
					re.append ('.');
				}
				break;
			case '(':
			case ')':
			case '[':
			case ']':
			case '{':
			case '}':
			case '.':
			case '+':
			case '^':
			case '$':
			case '|':
				if (escaped) {
					re.append("\\\\");
					escaped = false;
				}
				re.append('\\');
				re.append(ch);
				break;
			case '\\':
				if (escaped) {
					re.append("\\\\");
					escaped = false;
				} else {
					escaped = true;
				}
				break;
			default:
				if (escaped) {
					re.append("\\\\");
					escaped = false;
				}
				re.append(ch);
				break;
			}
		}
		if (escaped) {
			re.append("\\\\");
		}
	}
}
