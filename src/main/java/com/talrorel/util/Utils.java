/*
 * Small byte and string helpers: hex formatting, empty checks, trailing-fill trimming and a linear
 * byte search.
 */
package com.talrorel.util;

/**
 * Byte and string helpers for the screen model.
 * 
 */
public class Utils {
	/**
	 * Returns the byte as two hex digits.
	 */
	public static String toHex(byte b) {
		// Masking with 0xFF treats the byte as unsigned, so byte -1 prints as ff rather than as a
		// negative number.
		return String.format("%02x", b & 0xFF);
	}

	/**
	 * Is the string null or empty?
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Returns the length of the array without its trailing fill bytes.
	 */
	public static int trimmedLength(byte[] b, byte fill) {
		int length = b.length;
		// For example, {1, 0, 0} with fill 0 gives 2.
		while (length > 0 && b[length - 1] == fill) {
			length--;
		}
		return length;
	}

	/**
	 * Returns the index of the value in the array, or -1 if it is not there.
	 */
	public static int indexOf(byte value, byte[] b) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
