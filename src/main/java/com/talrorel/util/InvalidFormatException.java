package com.talrorel.util;

/**
 * Class to describe an invalid input field format
 * 
 */
public class InvalidFormatException extends IllegalArgumentException {
	/**
	 * Package-private, so only classes in com.talrorel.util can create it.
	 */
	InvalidFormatException(String s) {
		super(s);
	}
}
