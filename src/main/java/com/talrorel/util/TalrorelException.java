package com.talrorel.util;

/**
 * Class to describe a generic error
 * 
 */
public class TalrorelException extends Exception {
	//errors
	public static final int MISC_ERROR = 0;
	public static final int CONDUIT_ERROR = 1;
	public static final int MODEL_ERROR = 2;
	public static final int SESSION_ERROR = 3;
	public static final int PROPERTY_NOT_FOUND_ERROR = 4;
	public static final int INVALID_PROPERTY_ERROR = 5;
	public static final int INVALID_SESSION_NAME_ERROR = 6;
	public static final int CODEPAGE_ERROR = 7;
	public static final int KEY_ERROR = 8;
	public static final int INVALID_POSITION_ERROR = 9;
	public static final int KEYBOARD_LOCKED_ERROR = 10;
	public static final int FIELD_NOT_FOUND_ERROR = 11;
	public static final int LABEL_NOT_FOUND_ERROR = 12;
	public static final int LOGOFF_ERROR = 13;
	public static final int PROPERTY_FILE_NOT_FOUND_ERROR = 14;
	public static final int CONDUIT_DISCONNECT_ERROR = 15;
	
	//errorCode
	private int errorCode;
	
	//exception
	private Exception cause;
	
	//message
	private String message;
	
	/**
	 * Constructs a TalrorelException with a message
	 * 
	 * @param message
	 * 				the message
	 */
	public TalrorelException(String message) {
		// Constructors that take no error code use MISC_ERROR.
		this.errorCode = MISC_ERROR;
		
		this.message = message;
	}
	
	/**
	 * Constructs a TalrorelException with an errorCode and a message
	 * 
	 * @param errorCode
	 * 				the errorCode
	 * 
	 * @param message
	 * 				the message
	 */
	public TalrorelException(int errorCode, String message) {
		this.errorCode = errorCode;
		
		this.message = message;
	}
	
	/**
	 * Constructs a TalrorelException with an errorCode, a message, and an exception
	 * 
	 * @param errorCode
	 * 				the errorCode
	 * 
	 * @param message
	 * 				the message
	 * 
	 * @param exception
	 * 				the exception
	 */
	public TalrorelException(int errorCode, String message, Exception exception) {
		this.errorCode = errorCode;
		
		// The cause is stored here and not passed to Throwable, so getCause() returns null.
		// Callers read it through getException().
		cause = exception;
		
		this.message = message;
	}
	
	/**
	 * Constructs a TalrorelException with a message and an exception
	 * 
	 * @param message
	 * 				the message
	 * 
	 * @param exception
	 * 				the exception
	 */
	public TalrorelException(String message, Exception exception) {
		errorCode = MISC_ERROR;
		
		cause = exception;
		
		this.message = message;
	}
	
	/**
	 * Constructs a TalrorelException with an exception
	 * 
	 * @param exception
	 * 				the exception
	 */
	public TalrorelException(Exception exception) {
		errorCode = MISC_ERROR;
		
		cause = exception;
		
		// The exception must not be null, because its toString() becomes the message.
		this.message = exception.toString();
	}
	
	/**
	 * Returns the errorCode for this TalrorelException
	 * 
	 * @return the errorCode for this TalrorelException
	 */
	public int getError() {
		return errorCode;
	}
	
	/**
	 * Does this TalrorelException contain an exception?
	 * 
	 * @return true if this TalrorelException does contain an exception,
	 * 		false if it does not
	 */
	public boolean hasException() {
		// True only when a constructor taking an exception was given a non-null one.
		if (cause != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the exception contained in this TalrorelException
	 * 
	 * @return the exception contained in this TalrorelException
	 */
	public Exception getException() {
		return cause;
	}
	
	/**
	 * Gets the message for this TalrorelException
	 * 
	 * @return the message for this TalrorelException
	 */
	public String getMessage() {
		// Overrides Throwable.getMessage(), since no message is passed to the superclass
		// constructor. Throwable.toString() picks this value up through getLocalizedMessage().
		return message;
	}
}
