/*
 * Fixes the code page to Java's Cp037 charset, so its number is 37.
 */
package com.talrorel.codepage;

import com.talrorel.util.TalrorelException;

/**
 * Code page 37, the default code page.
 */
public class Cp037Codec extends Codepage {
	public Cp037Codec() throws TalrorelException {
		super("Cp037");
	}
}
