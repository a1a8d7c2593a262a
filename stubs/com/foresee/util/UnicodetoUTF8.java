/*
 * Stand-in (stubs/) for the tax client's UnicodetoUTF8: turns \\uXXXX escapes into their characters.
 */
package com.foresee.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnicodetoUTF8 {
	private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	public static String unicodeToUtf8(String text) {
		Matcher matcher = ESCAPE.matcher(text);
		StringBuffer decoded = new StringBuffer();
		while (matcher.find()) {
			char c = (char) Integer.parseInt(matcher.group(1), 16);
			matcher.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf(c)));
		}
		matcher.appendTail(decoded);
		return decoded.toString();
	}
}
