/*
 * Translates single screen bytes to text and text to bytes through a Java Charset, and takes the
 * code page number from the first run of digits in the charset name.
 */
package com.talrorel.codepage;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.talrorel.util.TalrorelException;

/**
 * A single byte host code page, translating between screen bytes and text.
 */
public class Codepage {
	private Charset charset;

	private int number;

	/**
	 * Creates the code page of a Java charset name, such as <tt>Cp1047</tt> or <tt>IBM273</tt>.
	 * 
	 * @param name
	 *            the charset name; its number is the code page number.
	 * @throws TalrorelException
	 *             if Java knows no such charset.
	 */
	public Codepage(String name) throws TalrorelException {
		try {
			charset = Charset.forName(name);
		} catch (IllegalArgumentException e) {
			throw new TalrorelException(TalrorelException.CODEPAGE_ERROR, "Unknown codepage " + name, e);
		}
		// Cp1047 gives 1047 and IBM273 gives 273; a name with no digits leaves the number 0.
		Matcher digits = Pattern.compile("\\d+").matcher(name);
		if (digits.find())
			number = Integer.parseInt(digits.group());
	}

	/**
	 * Returns the character of a screen byte.
	 */
	public String decode(byte b) {
		return new String(new byte[] { b }, charset);
	}

	/**
	 * Returns one screen byte for each character of the text.
	 */
	public byte[] encode(String s) {
		byte[] data = new byte[s.length()];
		for (int i = 0; i < data.length; i++)
			data[i] = String.valueOf(s.charAt(i)).getBytes(charset)[0];
		return data;
	}

	/**
	 * Returns the code page number, which goes out in the query reply.
	 */
	public int codepageNumber() {
		return number;
	}
}
