/*
 * Runs the telnet layer of a 3270 session. openStreams reads and answers negotiation until BINARY
 * and END-OF-RECORD are agreed both ways or TN3270E functions are accepted; after that, receive
 * returns whole 3270 records and send frames them. Every incoming byte passes through parse, a
 * state machine that fills the current record, hands WILL/WONT/DO/DONT to negotiate and
 * subnegotiations to subnegotiate, and on IAC EOR moves the record to a first-in, first-out queue.
 * The parse state, the partial record and the queue all persist between reads.
 */
package com.talrorel.codepage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import com.talrorel.util.DataBuffer;
import com.talrorel.util.Logger;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Utils;

/**
 * The TN3270 telnet connection to the host: negotiates 3270 mode, frames records with IAC EOR and,
 * in TN3270E mode, the TN3270E header.
 */
public class Transport {
	private static final byte IAC = (byte) 255;
	private static final byte DONT = (byte) 254;
	private static final byte DO = (byte) 253;
	private static final byte WONT = (byte) 252;
	private static final byte WILL = (byte) 251;
	private static final byte SB = (byte) 250;
	private static final byte AO = (byte) 245;
	private static final byte IP = (byte) 244;
	private static final byte BRK = (byte) 243;
	private static final byte SE = (byte) 240;
	private static final byte EOR = (byte) 239;

	private static final byte OPT_BINARY = 0;
	private static final byte OPT_TERMINAL_TYPE = 24;
	private static final byte OPT_EOR = 25;
	private static final byte OPT_TN3270E = 40;

	private static final byte TT_IS = 0;
	private static final byte TT_SEND = 1;
	private static final byte E_DEVICE_TYPE = 2;
	private static final byte E_FUNCTIONS = 3;
	private static final byte E_IS = 4;
	private static final byte E_REQUEST = 7;
	private static final byte E_SEND = 8;
	private static final byte E_3270_DATA = 0;

	// BINARY and END-OF-RECORD agreed both ways
	private static final int MODES_3270 = 0xf;

	// rows and columns of the models 2, 3, 4 and 5
	private static final String MODELS = "2345";
	private static final int[][] SIZES = { { 24, 80 }, { 32, 80 }, { 43, 80 }, { 27, 132 } };

	// telnet parser states
	private static final int DATA = 0;
	private static final int COMMAND = 1;
	private static final int OPTION = 2;
	private static final int SUBNEGOTIATION = 3;
	private static final int SUBNEGOTIATION_IAC = 4;

	private TalrorelProperties properties;

	private Logger log;

	private int rows;

	private int columns;

	private String terminalType;

	private Socket socket;

	private InputStream in;

	private OutputStream out;

	private boolean tn3270e;

	private int modes;

	/**
	 * Carries over between blocks, so an IAC sequence split across two reads still parses.
	 */
	private int state;

	private byte command;

	private DataBuffer record;

	private ByteArrayOutputStream subnegotiation = new ByteArrayOutputStream();

	private LinkedList<DataBuffer> records = new LinkedList<DataBuffer>();

	/**
	 * Creates the transport of the model that the <tt>talrorel.model</tt> property names.
	 * 
	 * @param properties
	 *            the {@link TalrorelProperties} containing the current configuration settings.
	 * @param log
	 *            a {@link Logger} for the blocks read and written.
	 * @throws TalrorelException
	 *             if the model is not 2, 3, 4 or 5.
	 */
	public Transport(TalrorelProperties properties, Logger log) throws TalrorelException {
		this.properties = properties;
		this.log = log;
		String model = properties.get("talrorel.model", "2");
		int index = MODELS.indexOf(model);
		// The length check rejects multi-digit values that indexOf would still find, such as "23"
		// at index 0; "5" gives index 3, 27 rows by 132 columns, and terminal type IBM-3278-5-E.
		if (model.length() != 1 || index < 0)
			throw new TalrorelException(TalrorelException.INVALID_PROPERTY_ERROR, "Invalid talrorel.model property: " + model);
		rows = SIZES[index][0];
		columns = SIZES[index][1];
		terminalType = "IBM-3278-" + model + "-E";
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	/**
	 * Returns true if TN3270E was agreed with the host.
	 */
	public boolean isTn3270e() {
		return tn3270e;
	}

	/**
	 * Connects to <tt>talrorel.host</tt> at <tt>talrorel.port</tt> and negotiates 3270 mode.
	 * 
	 * @throws TalrorelException
	 *             if the connection fails.
	 */
	public void open() throws TalrorelException {
		String host = properties.get("talrorel.host");
		int port = properties.getCardinal("talrorel.port", 23);
		try {
			socket = new Socket(host, port);
			openStreams(socket.getInputStream(), socket.getOutputStream());
		} catch (IOException e) {
			throw new TalrorelException(TalrorelException.CONDUIT_ERROR, "Could not connect to " + host + ":" + port, e);
		}
	}

	/**
	 * Negotiates 3270 mode over the given streams.
	 * 
	 * @throws TalrorelException
	 *             if the streams end before 3270 mode.
	 */
	public void openStreams(InputStream in, OutputStream out) throws TalrorelException {
		this.in = in;
		this.out = out;
		// Resets negotiation and parse state so a Transport can be opened again; records completed
		// during negotiation stay queued for receive.
		tn3270e = false;
		modes = 0;
		state = DATA;
		record = new DataBuffer(256);
		records.clear();
		while (!tn3270e && modes != MODES_3270)
			readBlock();
	}

	/**
	 * Returns the next 3270 record, without telnet framing or TN3270E header.
	 * 
	 * @param millis
	 *            the most milliseconds to wait; 0 takes only what has already arrived.
	 * @return the record, or an empty buffer when none arrived.
	 * @throws TalrorelException
	 *             if the host closed the connection.
	 */
	public DataBuffer receive(int millis) throws TalrorelException {
		// The deadline is fixed once, so several reads together stay within millis. Bytes already
		// available are read without waiting; otherwise the remaining time becomes the socket
		// timeout, and a timed-out read ends the loop with an empty buffer. With millis 0 only
		// available bytes are taken.
		long deadline = System.currentTimeMillis() + millis;
		try {
			while (records.isEmpty()) {
				long wait = deadline - System.currentTimeMillis();
				if (in.available() > 0)
					readBlock();
				else if (wait <= 0)
					break;
				else {
					// Without a socket, as after openStreams on other streams, no timeout applies
					// and the read blocks until data comes or the stream ends.
					if (socket != null)
						socket.setSoTimeout((int) wait);
					if (!readBlock())
						break;
				}
			}
		} catch (IOException e) {
			throw new TalrorelException(TalrorelException.CONDUIT_ERROR, "Could not read from the host", e);
		}
		return records.isEmpty() ? new DataBuffer(0) : records.removeFirst();
	}

	/**
	 * Reads what has arrived, waiting for at least one byte.
	 * 
	 * @return false if the wait timed out.
	 */
	private boolean readBlock() throws TalrorelException {
		byte[] block = new byte[4096];
		int length;
		try {
			length = in.read(block);
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			throw new TalrorelException(TalrorelException.CONDUIT_DISCONNECT_ERROR, "Connection lost", e);
		}
		// A read of -1 means the peer closed the stream and is reported as a disconnect, unlike a
		// timeout.
		if (length < 0)
			throw new TalrorelException(TalrorelException.CONDUIT_DISCONNECT_ERROR, "Host closed the connection");
		trace("Received", block, length);
		for (int i = 0; i < length; i++)
			parse(block[i]);
		return true;
	}

	private void parse(byte b) throws TalrorelException {
		switch (state) {
		case DATA:
			if (b == IAC)
				state = COMMAND;
			else
				record.append(b);
			break;
		case COMMAND:
			// Any command byte ends COMMAND state: IAC IAC is one data byte 255, IAC EOR closes
			// the record, IAC SB starts a subnegotiation, and other commands are dropped.
			state = DATA;
			if (b == IAC)
				record.append(b);
			else if (b == EOR)
				endRecord();
			else if (b == WILL || b == WONT || b == DO || b == DONT) {
				command = b;
				state = OPTION;
			} else if (b == SB) {
				subnegotiation.reset();
				state = SUBNEGOTIATION;
			}
			break;
		case OPTION:
			state = DATA;
			negotiate(command, b);
			break;
		case SUBNEGOTIATION:
			if (b == IAC)
				state = SUBNEGOTIATION_IAC;
			else
				subnegotiation.write(b);
			break;
		default:
			// After an IAC inside a subnegotiation, a second IAC is a literal 255; any other byte,
			// normally SE, ends the subnegotiation and passes the collected bytes on.
			if (b == IAC) {
				subnegotiation.write(b);
				state = SUBNEGOTIATION;
			} else {
				state = DATA;
				subnegotiate(subnegotiation.toByteArray());
			}
		}
	}

	/**
	 * A fresh buffer replaces the finished one first. In TN3270E mode a record whose first header
	 * byte is not 3270-DATA is dropped, and skip(4) passes the rest of the header so only the 3270
	 * data remains unread.
	 */
	private void endRecord() {
		DataBuffer done = record;
		record = new DataBuffer(256);
		if (tn3270e) {
			// The TN3270E header: data type, request flag, response flag and sequence number.
			if (done.read() != E_3270_DATA)
				return;
			done.skip(4);
		}
		records.add(done);
	}

	private void negotiate(byte command, byte option) throws TalrorelException {
		boolean mode = option == OPT_BINARY || option == OPT_EOR;
		// Each agreed mode sets one bit: DO BINARY 1, DO EOR 2, WILL BINARY 4, WILL EOR 8. All
		// four together make MODES_3270, 0xf, which ends the loop in openStreams. WONT and DONT
		// change nothing.
		int modeBit = (option == OPT_BINARY ? 1 : 2) << (command == WILL ? 2 : 0);
		if (command == DO) {
			// TN3270E is accepted only when talrorel.rfc2355 is true; otherwise DO TN3270E gets
			// WONT and plain 3270 mode is negotiated.
			boolean rfc2355 = properties.getBoolean("talrorel.rfc2355", false);
			if (mode || option == OPT_TERMINAL_TYPE || (option == OPT_TN3270E && rfc2355)) {
				write(IAC, WILL, option);
				if (mode)
					modes |= modeBit;
			} else
				write(IAC, WONT, option);
		} else if (command == WILL) {
			if (mode) {
				write(IAC, DO, option);
				modes |= modeBit;
			} else
				write(IAC, DONT, option);
		}
	}

	private void subnegotiate(byte[] sb) throws TalrorelException {
		// Answers in sequence: TERMINAL-TYPE SEND gets IS with the terminal type, TN3270E SEND
		// DEVICE-TYPE gets a DEVICE-TYPE REQUEST, DEVICE-TYPE IS gets a FUNCTIONS REQUEST naming
		// none, and FUNCTIONS IS turns TN3270E on. Anything else gets no answer.
		if (sb.length >= 2 && sb[0] == OPT_TERMINAL_TYPE && sb[1] == TT_SEND)
			writeSubnegotiation(terminalType, OPT_TERMINAL_TYPE, TT_IS);
		else if (sb.length >= 3 && sb[0] == OPT_TN3270E) {
			if (sb[1] == E_SEND && sb[2] == E_DEVICE_TYPE)
				writeSubnegotiation(terminalType, OPT_TN3270E, E_DEVICE_TYPE, E_REQUEST);
			else if (sb[1] == E_DEVICE_TYPE && sb[2] == E_IS)
				writeSubnegotiation("", OPT_TN3270E, E_FUNCTIONS, E_REQUEST);
			else if (sb[1] == E_FUNCTIONS && sb[2] == E_IS)
				tn3270e = true;
		}
	}

	private void writeSubnegotiation(String text, byte... head) throws TalrorelException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(IAC);
		bytes.write(SB);
		bytes.writeBytes(head);
		bytes.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
		bytes.write(IAC);
		bytes.write(SE);
		write(bytes.toByteArray());
	}

	/**
	 * Sends a 3270 record.
	 * 
	 * @param ob
	 *            the record, without telnet framing.
	 * @throws TalrorelException
	 *             if the connection fails.
	 */
	public void send(DataBuffer ob) throws TalrorelException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Only the unread bytes of ob go out. In TN3270E mode a five-byte header of 3270-DATA and
		// zeros comes first. IAC bytes in the data are doubled, so f5 ff 40 is sent as f5 ff ff 40
		// ff ef.
		if (tn3270e)
			bytes.writeBytes(new byte[] { E_3270_DATA, 0, 0, 0, 0 });
		for (byte b : ob.toByteArray()) {
			bytes.write(b);
			if (b == IAC)
				bytes.write(b);
		}
		bytes.write(IAC);
		bytes.write(EOR);
		write(bytes.toByteArray());
	}

	public void sendInterruptProcess() throws TalrorelException {
		write(IAC, IP);
	}

	public void sendBreak() throws TalrorelException {
		write(IAC, BRK);
	}

	public void sendAbortOutput() throws TalrorelException {
		write(IAC, AO);
	}

	private void write(byte... bytes) throws TalrorelException {
		try {
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			throw new TalrorelException(TalrorelException.CONDUIT_ERROR, "Could not write to the host", e);
		}
		trace("Sent", bytes, bytes.length);
	}

	private void trace(String label, byte[] bytes, int length) {
		// The hex text is built only when tracing is on; its form, the label followed by
		// space-separated two-digit hex, is what TraceByteStream reads back from Received lines.
		if (log.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder(label);
			for (int i = 0; i < length; i++)
				sb.append(' ').append(Utils.toHex(bytes[i]));
			log.trace(sb.toString());
		}
	}

	/**
	 * Closes the connection.
	 * 
	 * @throws TalrorelException
	 *             if closing fails.
	 */
	public void close() throws TalrorelException {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			throw new TalrorelException(TalrorelException.CONDUIT_ERROR, "Could not close the connection", e);
		} finally {
			// Cleared even if closing fails, so a later receive sets no timeout on the old socket.
			socket = null;
		}
	}
}
