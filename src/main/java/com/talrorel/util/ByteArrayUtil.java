/*
 * Counts bytes equal to a value; isAllZero compares the count of zeros with the length, so an
 * empty array counts as all zero.
 */
package com.talrorel.util;

/**
 * Byte array helpers for the field attribute table.
 * 
 */
public class ByteArrayUtil {
	/**
	 * Are all the elements zero?
	 */
	public static boolean isAllZero(byte[] b) {
		return count(b, (byte) 0) == b.length;
	}

	/**
	 * Returns how many elements equal the value.
	 */
	public static int count(byte[] b, byte value) {
		int count = 0;
		for (byte element : b) {
			if (element == value) {
				count++;
			}
		}
		return count;
	}
}
