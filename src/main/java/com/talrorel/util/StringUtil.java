package com.talrorel.util;

/**
 * String helpers for sessions.
 * 
 */
public class StringUtil {
	/**
	 * Is the string null or empty?
	 */
	public static boolean isEmpty(String s) {
		return Utils.isEmpty(s);
	}

	/**
	 * Returns the property name <tt>prefix.name</tt>.
	 */
	public static String propertyName(String prefix, String name) {
		return prefix + "." + name;
	}

	/**
	 * Returns the string without its trailing blanks and nulls.
	 */
	public static String stripAttribute(String s) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\u0000')) {
			end--;
		}
		return s.substring(0, end);
	}
}
