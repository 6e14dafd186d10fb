package com.talrorel.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements basic logging facilities.
 * 
 * It is possible to log to either the standard output, standard error, or to a
 * log file. The default is to log to the standard output. The log level
 * determines which messages are logged. The order of these levels is:
 * <pre>
 *     TRACE
 *     INFO
 *     DEBUG
 *     WARN
 *     ERROR
 *     FATAL
 * </pre>
 * The default log level is <tt>ERROR</tt>.
 * 
 */
public class Logger {
	public static final String NL = System.getProperty("line.separator");
	
	//logging levels
	/**
	 * A message is written when the configured level is at or below the message's own level, so
	 * these values must keep their order. For example, logLevel warn (3) writes warn, error and
	 * fatal, and drops trace, info and debug.
	 */
	private static final int TRACE_LEVEL = 0;
	private static final int INFO_LEVEL = 1;
	private static final int DEBUG_LEVEL = 2;
	private static final int WARN_LEVEL = 3;
	private static final int ERROR_LEVEL = 4;
	private static final int FATAL_LEVEL = 5;
	
	public static final String TRACE_NAME = "trace";
	public static final String INFO_NAME = "info";
	public static final String DEBUG_NAME = "debug";
	public static final String WARN_NAME = "warn";
	public static final String ERROR_NAME = "error";
	public static final String FATAL_NAME = "fatal";
	
	//output indicators
	public static final String SYSTEM_OUT_INDICATOR = "out";
	public static final String SYSTEM_ERR_INDICATOR = "err";
	
	//logging level
	private int level;
	
	//output stream
	private PrintStream output;

	/**
	 * SimpleDateFormat is not thread-safe, and it is only reached from the synchronized logging
	 * methods.
	 */
	private SimpleDateFormat dateFormat;

	/**
	 * Constructs a Logger object
	 * 
	 * The constructors reads the following {@link TalrorelProperties}:
	 * <dl>
	 * <dt>	logFile </dt>
	 * <dd>	
	 * 		<p>The output.  This can be a file, <tt>out</tt> (standard output), or <tt>err</tt> (standard error).
	 * 		<p> Default is <tt>out</tt> (standard output). 
	 * <dt>	logLevel </dt>
	 * 		<dd><p> Controls what is logged. Valid Values are:
	 * 				<ul><tt>TRACE</tt>
	 *      		<li><tt>INFO</tt>
	 *      		<li><tt>DEBUG</tt>
	 *      		<li><tt>WARN</tt>
	 *      		<li><tt>ERROR</tt>
	 *      		<li><tt>FATAL</tt>
	 *      		</ul>
	 *      <p> Default is <tt>ERROR</tt>. 
	 * </dl>
	 * 
	 *<em>Note: INVALID LOG LEVELS WILL CAUSE ERRORS!</em>
	 * 
	 * @param properties
	 * 				the properties that the Logger will be initialized to
	 * 
	 * @throws TalrorelException
	 * 				 if the loglevel is invalid or the flle stream cannot be opened 
	 */
	public Logger(TalrorelProperties properties) throws TalrorelException {
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String logFile = properties.get("logFile", SYSTEM_OUT_INDICATOR);
		// Level names are matched case-insensitively, so WARN and warn are the same. Any other
		// value throws before the output is opened.
		String logLevelName = properties.get("logLevel", ERROR_NAME).toLowerCase();
		
		if (logLevelName.equals(TRACE_NAME)) {
			level = TRACE_LEVEL;
		} else if (logLevelName.equals(INFO_NAME)) {
			level = INFO_LEVEL;
		} else if (logLevelName.equals(DEBUG_NAME)) {
			level = DEBUG_LEVEL;
		} else if (logLevelName.equals(WARN_NAME)) {
			level = WARN_LEVEL;
		} else if (logLevelName.equals(ERROR_NAME)) {
			level = ERROR_LEVEL;
		} else if (logLevelName.equals(FATAL_NAME)) {
			level = FATAL_LEVEL;
		} else {
			throw new TalrorelException(
					TalrorelException.INVALID_PROPERTY_ERROR,
					"Invalid logLevel " + logLevelName);
		}
		
		// Only the exact lowercase out and err select the standard streams; any other value,
		// including OUT, is treated as a file path.
		if (logFile.equals(SYSTEM_OUT_INDICATOR)) {
			output = System.out;
		} else if (logFile.equals(SYSTEM_ERR_INDICATOR)) {
			output =  System.err;
		} else {
			try {
				// FileOutputStream replaces an existing file's contents. Autoflush makes each
				// println reach the file at once.
				output =  new PrintStream(new FileOutputStream(logFile), true);
			} catch (FileNotFoundException e) {
				throw new TalrorelException("Could not open " + logFile, e);
			}
		}
	}
	
	private String formatTimestamp() {
		return dateFormat.format(new Date());
	}
	
	/**
	 * Writes the trace message to the output, including a timestamp and a label indicating the type, if trace logging is enabled
	 * 
	 * @param message
	 * 				the message to be written to the output.
	 */
	public synchronized void trace(String message) {
		// Timestamp, label and message are three separate prints, and the method's lock keeps
		// lines from different threads from interleaving.
		if (isTraceEnabled()) {
			output.print(formatTimestamp());
			
			output.print(" (TRACE): ");
			
			output.println(message);
		}
	}
	
	/**
	 * Writes the info message to the output, including a timestamp and a label indicating the type, if info logging is enabled
	 * 
	 * @param message
	 * 				the message to be written to the output.
	 */
	public synchronized void info(String message) {
		if (isInfoEnabled()) {
			output.print(formatTimestamp());

			output.print(" (INFO): ");
			
			output.println(message);
		}
	}
	
	/**
	 * Writes the debug message to the output, including a timestamp and a label indicating the type, if debug logging is enabled
	 * 
	 * @param message
	 * 				the message to be written to the output.
	 */
	public synchronized void debug(String message) {
		if (isDebugEnabled()) {
			output.print(formatTimestamp());
			
			output.print(" (DEBUG): ");
			
			output.println(message);
		}
	}
	
	/**
	 * Writes the warning message to the output, including a timestamp and a label indicating the type, if warn logging is enabled
	 * 
	 * @param message
	 * 				the message to be written to the output.
	 */
	public synchronized void warn(String message) {
		if (isWarnEnabled()) {
			output.print(formatTimestamp());
			
			output.print(" (WARNING): ");
			
			output.println(message);
		}
	}
	
	/**
	 * Writes the error message to the output, including a timestamp and a label indicating the type, if error logging is enabled
	 * 
	 * @param message
	 * 				the message to be written to the output.
	 */
	public synchronized void error(String message) {
		if (isErrorEnabled()) {
			output.print(formatTimestamp());
			
			output.print(" (ERROR): ");
			
			output.println(message);
		}
	}
	
	/**
	 * Writes the fatal message to the output, including a timestamp and a label indicating the type, if fatal logging is enabled
	 * 
	 * @param message
	 * 				the message to be written to the output.
	 */
	public synchronized void fatal(String message) {
		if (isFatalEnabled()) {
			output.print(formatTimestamp());
			
			output.print(" (FATAL): ");
			
			output.println(message);
		}
	}
	
	/**
	 * Is TRACE logging enabled?
	 * 
	 * @return true if TRACE logging is enabled, false otherwise 
	 */
	public boolean isTraceEnabled() {
		if (level <= TRACE_LEVEL) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is INFO logging enabled?
	 * 
	 * @return true if INFO logging is enabled, false otherwise 
	 */
	public boolean isInfoEnabled() {
		if (level <= INFO_LEVEL) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is DEBUG logging enabled?
	 * 
	 * @return true if DEBUG logging is enabled, false otherwise 
	 */
	public boolean isDebugEnabled() {
		if (level <= DEBUG_LEVEL) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is WARN logging enabled?
	 * 
	 * @return true if WARN logging is enabled, false otherwise 
	 */
	public boolean isWarnEnabled() {
		if (level <= WARN_LEVEL) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is ERROR logging enabled?
	 * 
	 * @return true if ERROR logging is enabled, false otherwise 
	 */
	public boolean isErrorEnabled() {
		if (level <= ERROR_LEVEL) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is FATAL logging enabled?
	 * 
	 * @return true if FATAL logging is enabled, false otherwise 
	 */
	public boolean isFatalEnabled() {
		// Always true, since the constructor never sets a level above FATAL_LEVEL, so fatal
		// messages are never filtered.
		if (level <= FATAL_LEVEL) {
			return true;
		}
		
		return false;
	}
}
