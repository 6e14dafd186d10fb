/*
 * Loads a session's key/value settings once from name.properties and answers typed lookups against
 * them. Every getter goes through lookup, which lets a Java system property prefixed with the
 * session name win over the file. The getters differ in how they treat a missing key: the forms
 * without a default throw, and the forms with one return it. A parsed value that fails its format
 * or minimum raises TalrorelException, apart from getTimeout with a default, which raises an
 * unchecked exception instead.
 */
package com.talrorel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.talrorel.Key;

/**
 * The settings of a session.
 * 
 * <p>They are read from the file <tt>name.properties</tt>, looked for in the working directory
 * and then on the classpath. A Java system property <tt>name.key</tt> overrides the file's
 * <tt>key</tt>.
 * 
 */
public class TalrorelProperties {
	private String name;
	
	private Properties properties = new Properties();
	
	/**
	 * Constructs the settings of the named session
	 * 
	 * @param name
	 * 				the session name
	 * 
	 * @throws TalrorelException
	 * 				if the name is empty or the file cannot be found or read
	 */
	public TalrorelProperties(String name) throws TalrorelException {
		if (StringUtil.isEmpty(name)) {
			throw new TalrorelException(TalrorelException.INVALID_SESSION_NAME_ERROR, "Invalid session name");
		}
		this.name = name;
		
		String fileName = name + ".properties";
		try {
			InputStream in;
			// A file in the working directory is used in preference to a classpath resource of the
			// same name; a missing resource gives a null stream.
			if (new File(fileName).isFile()) {
				in = new FileInputStream(fileName);
			} else {
				in = TalrorelProperties.class.getClassLoader().getResourceAsStream(fileName);
			}
			if (in == null) {
				throw new TalrorelException(TalrorelException.PROPERTY_FILE_NOT_FOUND_ERROR, fileName + " not found");
			}
			try {
				properties.load(in);
			} finally {
				// The stream is closed whether or not loading succeeds.
				in.close();
			}
		} catch (IOException e) {
			throw new TalrorelException(TalrorelException.PROPERTY_FILE_NOT_FOUND_ERROR, "Could not read " + fileName, e);
		}
	}
	
	private String lookup(String key) {
		// For session example and key talrorel.host, the system property example.talrorel.host is
		// checked first, and the file's value is the fallback.
		return System.getProperty(name + "." + key, properties.getProperty(key));
	}
	
	/**
	 * Returns the value of the key
	 * 
	 * @throws TalrorelException
	 * 				if the key is missing or its value is empty
	 */
	public String get(String key) throws TalrorelException {
		String value = lookup(key);
		if (value == null) {
			throw new TalrorelException(TalrorelException.PROPERTY_NOT_FOUND_ERROR, "Property " + key + " not found");
		}
		// An empty value counts as an error here, while get with a default returns it unchanged.
		if (value.length() == 0) {
			throw new TalrorelException(TalrorelException.INVALID_PROPERTY_ERROR, "Property " + key + " is empty");
		}
		return value;
	}
	
	/**
	 * Returns the value of the key, or the default when the key is missing
	 */
	public String get(String key, String defaultValue) {
		String value = lookup(key);
		return value == null ? defaultValue : value;
	}
	
	/**
	 * Returns the value of the key, true or false in any case, or the default when the key is missing
	 * 
	 * @throws TalrorelException
	 * 				if the value is neither true nor false
	 */
	public boolean getBoolean(String key, boolean defaultValue) throws TalrorelException {
		String value = lookup(key);
		if (value == null) {
			return defaultValue;
		}
		// Accepts TRUE or False as well; anything else, even true with surrounding spaces, is
		// rejected.
		if (value.equalsIgnoreCase("true")) {
			return true;
		}
		if (value.equalsIgnoreCase("false")) {
			return false;
		}
		throw new TalrorelException(TalrorelException.INVALID_PROPERTY_ERROR, "Property " + key + " is not true or false: " + value);
	}
	
	private int toInt(String key, String value, int minimum) throws TalrorelException {
		try {
			// The value is trimmed, so " 23 " gives 23. A value below the minimum and one that
			// does not parse both fall through to the same exception, for example "-1" for a
			// cardinal or "0" for a field number.
			int i = Integer.parseInt(value.trim());
			if (i >= minimum) {
				return i;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new TalrorelException(TalrorelException.INVALID_PROPERTY_ERROR, "Property " + key + " is not an integer >= " + minimum + ": " + value);
	}
	
	/**
	 * Returns the value of the key as an integer >= 0
	 * 
	 * @throws TalrorelException
	 * 				if the key is missing or its value is not such an integer
	 */
	public int getCardinal(String key) throws TalrorelException {
		return toInt(key, get(key), 0);
	}
	
	/**
	 * Returns the value of the key as an integer >= 0, or the default when the key is missing
	 * 
	 * @throws TalrorelException
	 * 				if the value is not such an integer
	 */
	public int getCardinal(String key, int defaultValue) throws TalrorelException {
		String value = lookup(key);
		// Only a missing key yields the default; a value that is present but invalid still throws.
		return value == null ? defaultValue : toInt(key, value, 0);
	}
	
	/**
	 * Returns the value of the key as a field number >= 1
	 * 
	 * @throws TalrorelException
	 * 				if the key is missing or its value is not such an integer
	 */
	public int getField(String key) throws TalrorelException {
		return toInt(key, get(key), 1);
	}
	
	/**
	 * Returns the value of the key as an offset >= 1
	 * 
	 * @throws TalrorelException
	 * 				if the key is missing or its value is not such an integer
	 */
	public int getOffset(String key) throws TalrorelException {
		return toInt(key, get(key), 1);
	}
	
	/**
	 * Returns the value of the key as milliseconds >= 0
	 * 
	 * @throws TalrorelException
	 * 				if the key is missing or its value is not such an integer
	 */
	public int getTimeout(String key) throws TalrorelException {
		return getCardinal(key);
	}
	
	/**
	 * Returns the value of the key as milliseconds >= 0, or the default when the key is missing
	 * 
	 * @throws InvalidFormatException
	 * 				if the value is not such an integer
	 */
	public int getTimeout(String key, int defaultValue) {
		try {
			return getCardinal(key, defaultValue);
		} catch (TalrorelException e) {
			// The method declares no checked exception, so the error is rethrown as
			// InvalidFormatException, which must be unchecked, keeping only the message.
			throw new InvalidFormatException(e.getMessage());
		}
	}
	
	/**
	 * Returns the {@link Key} named by the value of the key
	 * 
	 * @throws TalrorelException
	 * 				if the key is missing or its value names no Key
	 */
	public Key getKey(String key) throws TalrorelException {
		String value = get(key);
		try {
			// valueOf needs the exact constant name, case included, such as PF3_WAIT; pf3_wait is
			// rejected.
			return Key.valueOf(value);
		} catch (IllegalArgumentException e) {
			throw new TalrorelException(TalrorelException.KEY_ERROR, "Invalid key " + value + " in property " + key);
		}
	}
}
