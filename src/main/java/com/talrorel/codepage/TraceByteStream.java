/*
 * Replays the bytes a trace records as received, as an input stream that can be passed to
 * Transport.openStreams. The file is read whole in the constructor, and the hex pairs after each
 * Received marker are kept in file order; other lines are skipped.
 */
package com.talrorel.codepage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;

import com.talrorel.util.TalrorelException;

/**
 * The bytes of the <tt>Received</tt> lines of a trace written by the Logger, in order.
 */
public class TraceByteStream extends ByteArrayInputStream {
	private static final String RECEIVED = "(TRACE): Received";

	/**
	 * Reads a trace file.
	 * 
	 * @param path
	 *            the trace file.
	 * @throws TalrorelException
	 *             if the file cannot be read.
	 */
	public TraceByteStream(String path) throws TalrorelException {
		super(readTrace(path));
	}

	private static byte[] readTrace(String path) throws TalrorelException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int i = line.indexOf(RECEIVED);
				if (i < 0)
					continue;
				// For example, a line ending "(TRACE): Received ff fd 18" adds the bytes 255, 253
				// and 24.
				for (String hex : line.substring(i + RECEIVED.length()).trim().split(" +"))
					if (!hex.isEmpty())
						bytes.write(Integer.parseInt(hex, 16));
			}
		} catch (IOException e) {
			throw new TalrorelException("Could not read " + path, e);
		}
		return bytes.toByteArray();
	}
}
