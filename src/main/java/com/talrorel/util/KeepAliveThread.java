package com.talrorel.util;

import com.talrorel.codepage.ScreenModel;

/**
 * Thread for keeping a host connection alive
 * 
 */
public class KeepAliveThread extends Thread {
	private static int DEFAULT_INTERVAL = 5 * 60 * 1000; //5 minutes
	private volatile int remaining;
	private int interval;
	private ScreenModel session;

	/**
	 * Constructs a KeepAliveThread
	 * 
	 * <p>The {@link TalrorelProperties} of the session will be used to configure
	 * the KeepAliveThread.
	 * 
	 * <p>The <tt>talrorel.keepalive</tt> property will be read for the interval in milliseconds that
	 * this thread should use.
	 * 
	 * <p>The default for the interval is 5 minutes.
	 * 
	 * @param session
	 * 				the session that is being kept alive
	 */
	public KeepAliveThread(ScreenModel session) {
		this.session = session;
		interval = this.session.getProperties().getTimeout("talrorel.keepalive", DEFAULT_INTERVAL);
		// A daemon thread, so a running keep-alive does not stop the JVM from exiting.
		setDaemon(true);
	}
	
	/**
	 * This method executes when the KeepAliveThread is started
	 * 
	 * Each time the interval period has passed, the session is polled,
	 * until this thread is interrupted or the session reports an error
	 */
	public void run() {
		while (! isInterrupted()) {
			remaining = interval;
			
			try {
				while (remaining > 0) {
					// Sleeps in one-second steps so reset() can restart the countdown during a
					// wait. An interval of 2500 ms sleeps three times.
					sleep(1000); //1 second
					synchronized (this) {
						remaining -= 1000;
					}
				}
			} catch (InterruptedException e) {
				// Catching InterruptedException clears the interrupt flag, so the loop has to be
				// left here.
				break;
			}
			
			if (isInterrupted()) break;
			
			try {
				// Any error from the poll ends the thread.
				session.waitForData(0);
			} catch (TalrorelException e) {
				break;
			}
		}
	}
	
	/**
	 * Reset the interval period for this thread
	 */
	public synchronized void reset() {
		remaining = interval;
	}
}
