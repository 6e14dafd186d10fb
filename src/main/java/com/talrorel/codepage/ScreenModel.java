package com.talrorel.codepage;

import com.talrorel.Key;
import com.talrorel.util.DataBuffer;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Logger;
import com.talrorel.util.Utils;

import java.util.Arrays;

/**
 * Holds the 3270 screen buffer and processes the inbound and outbound data streams.
 */
public class ScreenModel {

	static final int DEFAULT_COLUMNS = 80;
	static final int DEFAULT_ROWS = 24;

	static final int DEFAULT_BUFFER_SIZE = DEFAULT_COLUMNS * DEFAULT_ROWS;

	private static final String INTERNAL_CODEPAGE_NAME = "INTERNAL";

	private static final byte NO_KEY_CODE = (byte) 0xff;
	private static final byte NULL_CHAR = (byte) 0x00;
	private static final byte CMD_ESCAPE = (byte) 0x27;
	private static final byte NULL_FILL_CHAR = (byte) 0x3f;
	private static final byte BLANK_CHAR = (byte) 0x40;
	private static final byte CMD_WRITE = (byte) 0x01;
	private static final byte TEST_REQUEST_SOH = (byte) 0x01;
	private static final byte TEST_REQUEST_DOLLAR = (byte) 0x5b;
	private static final byte TEST_REQUEST_SLASH = (byte) 0x61;
	private static final byte TEST_REQUEST_STX = (byte) 0x02;
	private static final byte CMD_READ_BUFFER = (byte) 0x02;
	private static final byte ATTENTION_DESIGNATOR = (byte) 0x50;
	private static final byte ATTR_SELECT_OFF = (byte) 0x6e;
	private static final byte ATTR_SELECT_ON = (byte) 0x6f;
	private static final byte ORDER_NOP = (byte) 0x0f;
	private static final byte ORDER_DBCS = (byte) 0x0e;
	private static final byte FORM_FEED_CHAR = 0x0c;
	private static final byte CARRIAGE_RETURN_CHAR = 0x0d;
	private static final byte NEW_LINE_CHAR = 0x15;
	private static final byte END_OF_MEDIUM_CHAR = 0x19;
	private static final byte FIELD_SEPARATOR_CHAR = 0x1c;
	private static final byte END_OF_FIELD_CHAR = 0x1e;
	private static final byte ORDER_SF = 0x1d;
	private static final byte ORDER_SFE = 0x29;
	private static final byte ORDER_SBA = 0x11;
	private static final byte ORDER_SA = 0x28;
	private static final byte ORDER_MF = 0x2c;
	private static final byte ORDER_IC = 0x13;
	private static final byte ORDER_PT = 0x05;
	private static final byte ORDER_RA = 0x3c;
	private static final byte ORDER_EUA = 0x12;
	private static final byte ORDER_GE = 0x08;
	private static final byte CMD_NOP = (byte) 0x03;
	private static final byte CMD_ERASE_UNPROTECTED = 0x0f;
	private static final byte CMD_ERASE_WRITE = (byte) 0x05;
	private static final byte CMD_ERASE_WRITE_ALTERNATE = 0x0d;
	private static final byte CMD_READ_MODIFIED = (byte) 0x06;
	private static final byte CMD_WRITE_STRUCTURED = (byte) 0x11;
	private static final byte CMD_ERASE_UNPROTECTED_SNA = (byte) 0x6f;
	private static final byte CMD_ERASE_WRITE_SNA = (byte) 0xf5;
	private static final byte CMD_ERASE_WRITE_ALTERNATE_SNA = (byte) 0x7e;
	private static final byte CMD_READ_BUFFER_SNA = (byte) 0xf2;
	private static final byte CMD_READ_MODIFIED_SNA = (byte) 0xf6;
	private static final byte CMD_READ_MODIFIED_ALL_SNA = (byte) 0x6e;
	private static final byte CMD_WRITE_SNA = (byte) 0xf1;
	private static final byte CMD_WRITE_STRUCTURED_SNA = (byte) 0xf3;
	private static final byte WCC_ALARM = (byte) 0x04;
	private static final byte WCC_KEYBOARD_RESTORE = (byte) 0x02;
	private static final byte WCC_RESET_MDT = (byte) 0x01;
	private static final byte SFC_ERASE_RESET = (byte) 0x03;
	private static final byte DIGIT_BASE_BIT = (byte) 0x40;
	private static final byte DIGIT_HIGH_BIT = (byte) 0x80;
	private static final byte QUERY_ALL_TYPE = (byte) 0x80;
	private static final byte SFC_SET_REPLY_MODE = (byte) 0x09;
	private static final byte SFC_CREATE_PARTITION = (byte) 0x0c;
	private static final byte SFC_OUTBOUND_DS = (byte) 0x40;
	private static final byte QUERY_REPLY_SUMMARY = (byte) 0x80;
	private static final byte QUERY_REPLY_USABLE_AREA = (byte) 0x81;
	private static final byte QUERY_REPLY_CHARACTER_SETS = (byte) 0x85;
	private static final byte QUERY_REPLY_COLOR = (byte) 0x86;
	private static final byte QUERY_REPLY_HIGHLIGHTING = (byte) 0x87;
	private static final byte QUERY_REPLY_REPLY_MODES = (byte) 0x88;
	private static final byte UNSET_BYTE = (byte) 0xff;
	private static final byte AID_ENTER = (byte) 0x7d;
	private static final byte AID_PF1 = (byte) 0xf1;
	private static final byte AID_PF2 = (byte) 0xf2;
	private static final byte AID_PF3 = (byte) 0xf3;
	private static final byte AID_PF4 = (byte) 0xf4;
	private static final byte AID_PF5 = (byte) 0xf5;
	private static final byte AID_PF6 = (byte) 0xf6;
	private static final byte AID_PF7 = (byte) 0xf7;
	private static final byte AID_PF8 = (byte) 0xf8;
	private static final byte AID_PF9 = (byte) 0xf9;
	private static final byte AID_PF10 = (byte) 0x7a;
	private static final byte AID_PF11 = (byte) 0x7b;
	private static final byte AID_PF12 = (byte) 0x7c;
	private static final byte AID_PF13 = (byte) 0xc1;
	private static final byte AID_PF14 = (byte) 0xc2;
	private static final byte AID_PF15 = (byte) 0xc3;
	private static final byte AID_PF16 = (byte) 0xc4;
	private static final byte AID_PF17 = (byte) 0xc5;
	private static final byte AID_PF18 = (byte) 0xc6;
	private static final byte AID_PF19 = (byte) 0xc7;
	private static final byte AID_PF20 = (byte) 0xc8;
	private static final byte AID_PF21 = (byte) 0xc9;
	private static final byte AID_PF22 = (byte) 0x4a;
	private static final byte AID_PF23 = (byte) 0x4b;
	private static final byte AID_PF24 = (byte) 0x4c;
	private static final byte AID_PA1 = (byte) 0x6c;
	private static final byte AID_PA2 = (byte) 0x6e;
	private static final byte AID_PA3 = (byte) 0x6b;
	private static final byte AID_CLEAR = (byte) 0x6d;
	private static final byte AID_NONE = (byte) 0x60;
	private static final byte AID_CURSOR_SELECT = (byte) 0x7e;
	private static final byte AID_STRUCTURED_FIELD = (byte) 0x88;
	private static final byte AID_READ_PARTITION = (byte) 0x61;
	private static final byte SF_QUERY_REPLY = (byte) 0x81;

	/**
	 * Address digits: index i (0-63) is the byte sent for the 6-bit value i. A buffer address goes
	 * out as two such digits, high then low.
	 */
	private static final byte[] ENCODE_TABLE = { //
			(byte) 0x40, (byte) 0xc1, (byte) 0xc2, (byte) 0xc3, //
			(byte) 0xc4, (byte) 0xc5, (byte) 0xc6, (byte) 0xc7, //
			(byte) 0xc8, (byte) 0xc9, (byte) 0x4a, (byte) 0x4b, //
			(byte) 0x4c, (byte) 0x4d, (byte) 0x4e, (byte) 0x4f, //
			(byte) 0x50, (byte) 0xd1, (byte) 0xd2, (byte) 0xd3, //
			(byte) 0xd4, (byte) 0xd5, (byte) 0xd6, (byte) 0xd7, //
			(byte) 0xd8, (byte) 0xd9, (byte) 0x5a, (byte) 0x5b, //
			(byte) 0x5c, (byte) 0x5d, (byte) 0x5e, (byte) 0x5f, //
			(byte) 0x60, (byte) 0x61, (byte) 0xe2, (byte) 0xe3, //
			(byte) 0xe4, (byte) 0xe5, (byte) 0xe6, (byte) 0xe7, //
			(byte) 0xe8, (byte) 0xe9, (byte) 0x6a, (byte) 0x6b, //
			(byte) 0x6c, (byte) 0x6d, (byte) 0x6e, (byte) 0x6f, //
			(byte) 0xf0, (byte) 0xf1, (byte) 0xf2, (byte) 0xf3, //
			(byte) 0xf4, (byte) 0xf5, (byte) 0xf6, (byte) 0xf7, //
			(byte) 0xf8, (byte) 0xf9, (byte) 0x7a, (byte) 0x7b, //
			(byte) 0x7c, (byte) 0x7d, (byte) 0x7e, (byte) 0x7f, //
	};

	private static final byte[] QUERY_REPLY_IDS = { //
			QUERY_REPLY_SUMMARY, //
			QUERY_REPLY_USABLE_AREA, //
			QUERY_REPLY_CHARACTER_SETS, //
			QUERY_REPLY_COLOR, //
			QUERY_REPLY_HIGHLIGHTING, //
			QUERY_REPLY_REPLY_MODES, //
	};

	/**
	 * Inverse of ENCODE_TABLE. A mapped byte yields its 6-bit index; every other byte yields -1,
	 * which is the value of UNSET_BYTE once cast.
	 */
	private byte[] DECODE_TABLE = new byte[256];

	private Transport transport;

	private Codepage codePage;

	private Logger log;

	private TalrorelProperties properties;

	private byte[] compositeBuffer; // Full-size buffer when the screen is wider than 80 columns

	private byte[] modelBuffer; // 80x24 buffer, or the only buffer for standard sizes

	private byte[] activeBuffer;

	private boolean usesLargeBuffer;

	private boolean bufferIsCurrent;

	private byte[] keyCodes = new byte[47]; // AID byte per key id; 0 means unsupported

	private int cursorPos;

	private boolean keyboardLocked;

	private long inputCount;

	private long savedInputCount;

	private long alarmCount;

	private long savedAlarmCount;

	private long updateCount;

	private long savedUpdateCount;

	private boolean open;

	private int sysreqMode;

	private int attnMode;

	private CellBuffer fieldTable;

	private boolean needsQueryReply;

	private boolean protectedFields;

	private boolean anySelectable;

	private boolean rfc2355;

	private int remainingPages = 10;

	/**
	 * Create a new screen model with the specified properties.
	 * 
	 * @param properties
	 *            the {@link TalrorelProperties} containing the current configuration settings.
	 * @param log
	 *            a {@link Logger} to use for the model's log messages.
	 * @throws TalrorelException
	 *             if unable to create an initialize the model.
	 */
	public ScreenModel(TalrorelProperties properties, Logger log) throws TalrorelException {
		this.properties = properties;
		this.log = log;
		// The codepage name INTERNAL is matched ignoring case; any other name is passed to
		// Codepage.
		String codepageName = properties.get("talrorel.codepage", INTERNAL_CODEPAGE_NAME);
		if (codepageName.equalsIgnoreCase(INTERNAL_CODEPAGE_NAME))
			codePage = new Cp037Codec();
		else
			codePage = new Codepage(codepageName);

		transport = new Transport(this.properties, this.log);

		keyCodes[0] = AID_ENTER;
		keyCodes[1] = AID_PF1;
		keyCodes[2] = AID_PF2;
		keyCodes[3] = AID_PF3;
		keyCodes[4] = AID_PF4;
		keyCodes[5] = AID_PF5;
		keyCodes[6] = AID_PF6;
		keyCodes[7] = AID_PF7;
		keyCodes[8] = AID_PF8;
		keyCodes[9] = AID_PF9;
		keyCodes[10] = AID_PF10;
		keyCodes[11] = AID_PF11;
		keyCodes[12] = AID_PF12;
		keyCodes[13] = AID_PF13;
		keyCodes[14] = AID_PF14;
		keyCodes[15] = AID_PF15;
		keyCodes[16] = AID_PF16;
		keyCodes[17] = AID_PF17;
		keyCodes[18] = AID_PF18;
		keyCodes[19] = AID_PF19;
		keyCodes[20] = AID_PF20;
		keyCodes[21] = AID_PF21;
		keyCodes[22] = AID_PF22;
		keyCodes[23] = AID_PF23;
		keyCodes[24] = AID_PF24;
		keyCodes[25] = AID_PA1;
		keyCodes[26] = AID_PA2;
		keyCodes[27] = AID_PA3;
		keyCodes[28] = AID_CLEAR;
		keyCodes[31] = AID_CURSOR_SELECT;
		// Ids 29, 30 and 46 get a nonzero code so that the zero check in sendKey accepts them. Ids
		// 32-45 stay 0 and are rejected as unsupported.
		keyCodes[46] = NO_KEY_CODE;
		keyCodes[29] = NO_KEY_CODE;
		keyCodes[30] = NO_KEY_CODE;

		// The -1 fill must come before the inverse is built. Otherwise unmapped bytes would decode
		// as index 0 instead of being detectable.
		for (int i = 0; i < DECODE_TABLE.length; DECODE_TABLE[i++] = -1)
			;
		for (int i = 0; i < ENCODE_TABLE.length; i++) {
			DECODE_TABLE[ENCODE_TABLE[i] & 0XFF] = (byte) i;
		}

		String s = properties.get("talrorel.sysreq", "abort output").toLowerCase();
		if (s.equals("interrupt"))
			sysreqMode = 0;
		else if (s.equals("abort output"))
			sysreqMode = 1;
		else if (s.equals("test request"))
			sysreqMode = 2;
		else
			throw new TalrorelException("Invalid talrorel.sysreq property: " + s);

		s = properties.get("talrorel.attn", "break").toLowerCase();
		if (s.equals("interrupt"))
			attnMode = 0;
		else if (s.equals("break"))
			attnMode = 1;
		else
			throw new TalrorelException("Invalid talrorel.attn property: " + s);

		protectedFields = properties.getBoolean("protectedFields", true);
		anySelectable = properties.getBoolean("anySelectable", false);
		rfc2355 = properties.getBoolean("talrorel.rfc2355", false);
		bufferIsCurrent = true;
	}

	/**
	 * Open the current tn3270 session for screen scraping.
	 * 
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public void open() throws TalrorelException {
		if (open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is already open");
		transport.open();
		initBuffers();
	}

	/**
	 * Replays input from a trace file and discards all output, so no host is contacted.
	 */
	private void openWithTrace(String tracePath) throws TalrorelException {
		if (open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is already open");
		transport.openStreams(new TraceByteStream(tracePath), new NullOutputStream());
		initBuffers();
	}

	private void initBuffers() {
		keyboardLocked = true;
		cursorPos = 0;

		inputCount = 0;
		savedInputCount = 0;
		alarmCount = 0;
		savedAlarmCount = 0;
		updateCount = 0;
		savedUpdateCount = 0;

		int columns = transport.getColumns();
		int rows = transport.getRows();
		// Only the column count is checked. For example, 132x27 gets a 3564-cell composite buffer
		// plus a separate 1920-cell model buffer, which starts out active.
		if (columns > DEFAULT_COLUMNS) {
			compositeBuffer = new byte[columns * rows];
			modelBuffer = new byte[DEFAULT_COLUMNS * DEFAULT_ROWS];
			activeBuffer = modelBuffer;
			usesLargeBuffer = true;
		} else {
			activeBuffer = modelBuffer = compositeBuffer = new byte[columns * rows];
			usesLargeBuffer = false;
		}

		bufferIsCurrent = true;
		fieldTable = new CellBuffer(this);
		open = true;
	}

	/**
	 * Returns the number of columns in the current screen.
	 * 
	 * @return the number of columns in the current screen.
	 */
	public int getColumns() {
		// 80 is reported only while the 80x24 view is the one in use. When content did not fit
		// back into it, the transport's real size is reported.
		return usesLargeBuffer && bufferIsCurrent ? DEFAULT_COLUMNS : transport.getColumns();
	}

	/**
	 * Returns the number of rows in the current screen.
	 * 
	 * @return the number of rows in the current screen.
	 */
	public int getRows() {
		return usesLargeBuffer && bufferIsCurrent ? DEFAULT_ROWS : transport.getRows();
	}

	int getTransportColumns() {
		return transport.getColumns();
	}

	int getTransportRows() {
		return transport.getRows();
	}

	void clearChar(int position) {
		activeBuffer[position] = NULL_CHAR;
	}

	/**
	 * Returns the {@link CellBuffer} associated with the current screen.
	 * 
	 * @return the {@link CellBuffer} associated with the current screen.
	 */
	public CellBuffer getFieldTable() {
		return fieldTable;
	}

	/**
	 * Returns the {@link TalrorelProperties} associated with this model.
	 *
	 * @return the {@link TalrorelProperties} associated with this model.
	 */
	public TalrorelProperties getProperties() {
		return properties;
	}

	/**
	 * Returns a count of the number of updates to the current screen.
	 *
	 * @return the number of screen updates.
	 */
	public long getUpdateCount() {
		return updateCount;
	}

	private void logBuffer(String message) throws TalrorelException {
		if (log.isInfoEnabled()) {
			StringBuffer sb = new StringBuffer(activeBuffer.length);
			int w = getColumns();
			boolean hidden = false;
			synchronized (sb) {
				sb.append(message);
				sb.append(Logger.NL);
				// Hidden state for the first row comes from the last attribute on the screen,
				// because the field that owns cell 0 starts there.
				if (fieldTable.hasContent() && !fieldTable.isUsedAt(0)) {
					int[] cellIndex = { activeBuffer.length };
					fieldTable.prevUsedCell(cellIndex);
					hidden = !fieldTable.isDisplayedAt(cellIndex[0]);
				}
				for (int p = 0; p < activeBuffer.length; p += w) {
					for (int i = p; i < p + w; i++) {
						if (fieldTable.isUsedAt(i)) {
							sb.append('~');
							hidden = !fieldTable.isDisplayedAt(i);
						} else if (i == cursorPos)
							sb.append('^');
						else if (activeBuffer[i] == BLANK_CHAR || activeBuffer[i] == FORM_FEED_CHAR || activeBuffer[i] == CARRIAGE_RETURN_CHAR
								|| activeBuffer[i] == NEW_LINE_CHAR || activeBuffer[i] == END_OF_MEDIUM_CHAR || activeBuffer[i] == NULL_CHAR
								|| (activeBuffer[i] & 0XFF) == 0XFF)
							sb.append(' ');
						else if (activeBuffer[i] == NULL_FILL_CHAR)
							sb.append('\u2022'); // Bullet character
						else if (activeBuffer[i] == FIELD_SEPARATOR_CHAR)
							sb.append('\uE07C'); // PUA Field Separator
						else if (activeBuffer[i] == END_OF_FIELD_CHAR)
							sb.append('\uE07E'); // PUA End of Field
						else if (hidden)
							sb.append('*');
						else
							sb.append(codePage.decode(activeBuffer[i]));
					}
					sb.append(Logger.NL);
				}
			}
			log.info(sb.toString());
		}
	}

	/**
	 * Splits the address into two 6-bit digits. For example, 1000 gives 1000 / 64 = 15 and 1000 %
	 * 64 = 40, so ENCODE_TABLE[15] then ENCODE_TABLE[40] are sent. The modulo on the high digit
	 * means addresses of 4096 or more wrap.
	 */
	private void encodeAddress(int address, DataBuffer ob) {
		int i = (address / ENCODE_TABLE.length) % ENCODE_TABLE.length;
		ob.appendData(ENCODE_TABLE[i]);
		i = address % ENCODE_TABLE.length;
		ob.appendData(ENCODE_TABLE[i]);
	}

	/**
	 * Nulls the cells of unprotected fields, from startIndex up to, but not
	 * including, stopIndex, wrapping past the end of the buffer. On a screen with no field table
	 * content every cell in range is cleared.
	 */
	private synchronized void clearRange(int startIndex, int stopIndex) {
		boolean displayChar = false;
		if (!fieldTable.hasContent())
			displayChar = true;
		else if (!fieldTable.isUsedAt(startIndex))
			displayChar = !fieldTable.isProtected(fieldTable.prevUsedWrapping(new int[] { startIndex }));
		int i = startIndex;
		do {
			i %= activeBuffer.length;
			if (fieldTable.isUsedAt(i)) {
				// Crossing an attribute switches clearing on or off for the field that follows it.
				// The attribute cell itself is never written.
				displayChar = !fieldTable.isProtectedAt(i);
			} else {
				if (displayChar) {
					activeBuffer[i] = NULL_CHAR;
				}
			}
			i++;
		} while (i % activeBuffer.length != stopIndex % activeBuffer.length);
	}

	/**
	 * Locks the keyboard and snapshots the counters. Later differences then count only what
	 * arrived after this transmission, which is what hasPendingUpdate and getAlarmCount rely on.
	 */
	private void sendStream(DataBuffer ob) throws TalrorelException {
		keyboardLocked = true;
		savedAlarmCount = alarmCount;
		savedInputCount = inputCount;
		savedUpdateCount = updateCount;
		transport.send(ob);
	}

	private void sendSimpleCommand(byte key) throws TalrorelException {
		// CLEAR also wipes the local screen, the field table and the cursor before
		// sending, the same way eraseBuffer does.
		if (key == AID_CLEAR) {
			Arrays.fill(activeBuffer, NULL_CHAR);
			fieldTable.clearAll();
			updateCount++;
			cursorPos = 0;
			inputCount++;
		}
		DataBuffer ob = new DataBuffer(1);
		ob.appendData(key);
		sendStream(ob);
	}

	/**
	 * Sends AID, cursor address, then every cell. Attribute cells go out as SF followed by the
	 * stored 6-bit attribute used as an index into ENCODE_TABLE; null data cells are sent as they are.
	 */
	private void readBuffer(byte aid) throws TalrorelException {
		DataBuffer ob = new DataBuffer(activeBuffer.length);
		ob.appendData(aid);
		encodeAddress(cursorPos, ob);
		for (int i = 0; i < activeBuffer.length; i++) {
			if (fieldTable.isUsedAt(i)) {
				ob.appendData(ORDER_SF);
				ob.appendData(ENCODE_TABLE[fieldTable.getCell(i) & 0X3F]);
			} else
				ob.appendData(activeBuffer[i]);
		}
		sendStream(ob);
	}

	/**
	 * Builds the inbound stream: AID, cursor address, then data. On an unformatted screen every
	 * non-null byte is sent in order. On a formatted screen only fields whose attribute is marked
	 * are sent, each preceded by SBA and the address of its first data cell.
	 */
	private void readModified(byte aid) throws TalrorelException {
		final int START = -3;
		final int NORMAL = -2;
		final int FIRST = -1;
		final int AFTER_FIRST = 0;
		DataBuffer ob = new DataBuffer(activeBuffer.length);
		ob.appendData(aid);
		encodeAddress(cursorPos, ob);
		// status is START, NORMAL, FIRST or the address of a modified field still to be sent with SBA
		int status = START;
		if (!fieldTable.hasContent())
			status = NORMAL;
		for (int i = 0; i < activeBuffer.length; i++) {
			if (fieldTable.isUsedAt(i)) {
				status = START;
				if (fieldTable.isModifiedAt(i)) {
					// The address of the first data cell wraps to 0 when the attribute is in the
					// last cell.
					status = (i + 1) % activeBuffer.length;
				}
			} else if (status != START) {
				byte c = activeBuffer[i];
				// SBA is emitted lazily on the field's first data cell. A marked field with no
				// data cells before the next attribute therefore sends nothing at all.
				if (status >= AFTER_FIRST) {
					ob.appendData(ORDER_SBA);
					encodeAddress(status, ob);
					status = FIRST;
				}
				// Null cells are dropped, so a marked field holding only nulls sends just its SBA.
				if (c != NULL_CHAR)
					ob.appendData(c);
			}
		}
		// A marked field that runs off the end of the buffer continues at position 0 up to the
		// first attribute. NORMAL is excluded because the main loop already sent the whole
		// unformatted screen.
		if (status >= FIRST)
			for (int i = 0; i < activeBuffer.length && !fieldTable.isUsedAt(i); i++) {
				byte c = activeBuffer[i];
				if (status >= AFTER_FIRST) {
					ob.appendData(ORDER_SBA);
					encodeAddress(status, ob);
					status = FIRST;
				}
				if (c != NULL_CHAR)
					ob.appendData(c);
			}
		sendStream(ob);
	}

	/**
	 * Marks the field, then sends only the command byte, the cursor address and an SBA for each
	 * marked field's first data cell. No field data is included.
	 */
	private void readModifiedField(int fieldIndex) throws TalrorelException {
		fieldTable.setModifiedAt(fieldIndex);
		DataBuffer ob = new DataBuffer(activeBuffer.length);
		ob.append(AID_CURSOR_SELECT);
		encodeAddress(cursorPos, ob);
		for (int i = 0; i < activeBuffer.length; i++) {
			if (fieldTable.isUsedAt(i)) {
				if (fieldTable.isModifiedAt(i)) {
					ob.appendData(ORDER_SBA);
					encodeAddress((i + 1) % activeBuffer.length, ob);
				}
			}
		}
		sendStream(ob);
	}

	/**
	 * A true result ends sendKey without sending anything further. Only the ATTENTION_DESIGNATOR case
	 * returns false, which makes the key go out as ENTER.
	 */
	private boolean handleCursorSelect() throws TalrorelException {
		boolean sendKey = true;
		int[] attributePos = new int[1];
		if (fieldTable.hasContent()) {
			attributePos[0] = cursorPos;
			fieldTable.prevUsedWrapping(attributePos);
			// The cursor must lie in a detectable field; otherwise the select is refused.
			if (!fieldTable.isDetectableAt(attributePos[0]))
				throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Undetectable field");
			if (anySelectable)
				readModifiedField(attributePos[0]);
			else {
				// Without anySelectable, the character under the cursor decides the action. A null
				// or blank reports the field, the two select bytes toggle into each other and mark
				// the field, and anything else is an error.
				switch (activeBuffer[cursorPos] & 0XFF) {
				case NULL_CHAR & 0XFF:
				case BLANK_CHAR & 0XFF:
					readModifiedField(attributePos[0]);
					break;
				case ATTENTION_DESIGNATOR & 0XFF:
					sendKey = false;
					break;
				case ATTR_SELECT_OFF & 0XFF:
					fieldTable.setModifiedAt(attributePos[0]);
					activeBuffer[cursorPos] = ATTR_SELECT_ON;
					updateCount++;
					break;
				case ATTR_SELECT_ON & 0XFF:
					fieldTable.setModifiedAt(attributePos[0]);
					activeBuffer[cursorPos] = ATTR_SELECT_OFF;
					updateCount++;
					break;
				default:
					throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Invalid character for cursor select");
				}
			}
		} else
			throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Unformatted screen");
		return sendKey;
	}

	/**
	 * Sends the specified {@link Key} to the remote host.
	 * 
	 * @param key
	 *            the {@link Key} to be sent.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public synchronized void sendKey(Key key) throws TalrorelException {
		// Post-decrement allows ten calls. The eleventh closes the model, and the open check below
		// then throws "Model is closed".
		if (remainingPages-- <= 0) {
			log.fatal("Evaluation 10 page limit exceeded");
			close();
		}
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		// Key ids of 47 or more, or ids left at 0 in keyCodes, are refused before anything is
		// logged or sent.
		if ((key.getId() >= keyCodes.length) || (keyCodes[key.getId()] == 0))
			throw new IllegalArgumentException("Unsupported key " + key);
		log.info("Sending " + key);
		// RESET only unlocks the local keyboard. Nothing is transmitted.
		if (key == Key.RESET)
			keyboardLocked = false;
		else {
			// SYSREQ is the one key accepted while the keyboard is locked.
			if (!keyboardLocked || (key == Key.SYSREQ_WAIT)) {
				logBuffer("Before update(s)");
				if (key == Key.CURSOR_SELECT_WAIT) {
					if (handleCursorSelect())
						return;
					key = Key.ENTER_WAIT;
				}
				if ((key == Key.PA1_WAIT) || (key == Key.PA2_WAIT) || (key == Key.PA3_WAIT) || (key == Key.CLEAR_WAIT))
					sendSimpleCommand(keyCodes[key.getId()]);
				else if (key == Key.ATTN_WAIT)
					switch (attnMode) {
					case 0:
						transport.sendInterruptProcess();
						break;
					default:
						transport.sendBreak();
					}
				else if (key == Key.SYSREQ_WAIT) {
					// Interrupt and abort-output leave the keyboard unlocked. The test-request
					// path below goes through sendStream, which locks it again.
					keyboardLocked = false;
					switch (sysreqMode) {
					case 0:
						transport.sendInterruptProcess();
						break;
					case 1:
						transport.sendAbortOutput();
						break;
					default:
						DataBuffer ob = new DataBuffer(4);
						ob.append(TEST_REQUEST_SOH);
						ob.append(TEST_REQUEST_DOLLAR);
						ob.append(TEST_REQUEST_SLASH);
						ob.append(TEST_REQUEST_STX);
						sendStream(ob);
					}
				} else
					readModified(keyCodes[key.getId()]);
			} else
				throw new TalrorelException(TalrorelException.KEYBOARD_LOCKED_ERROR, "Keyboard is locked");
		}
	}

	private int readAddress(DataBuffer ib) throws TalrorelException {
		int address = 0;
		byte high = ib.read();
		byte low = ib.read();
		// Top two bits clear means a 14-bit binary address. For example, high 0x01 and low 0x40
		// give 256 + 64 = 320. Any other pair is treated as two ENCODE_TABLE digits.
		if ((high & 0XC0) == 0) {
			log.info("14 bit address");
			address = ((high & 0XFF) << 8) + (low & 0XFF);
		} else {
			byte decodedByteHigh = DECODE_TABLE[high & 0XFF];
			byte decodedByteLow = DECODE_TABLE[low & 0XFF];
			if (decodedByteHigh == UNSET_BYTE || decodedByteLow == UNSET_BYTE) {
				log.info("Non-standard address " + Utils.toHex(high) + "," + Utils.toHex(low));
				// At least one byte is not a table digit, so the low six bits of each byte are
				// used as the digit instead.
				address = ((high & 0x3F) << 6) + (low & 0x3F);
			} else {
				address = (decodedByteHigh & 0XFF) * ENCODE_TABLE.length + (decodedByteLow & 0XFF);
			}
		}
		// Any address outside the active buffer is replaced by 0 rather than rejected, so a bad
		// address never throws here.
		if (address < 0 || address >= activeBuffer.length) {
			log.info("Invalid address " + address);
			address = 0;
		}
		return address;
	}

	private void eraseBuffer() {
		Arrays.fill(activeBuffer, NULL_CHAR);
		fieldTable.clearAll();
		updateCount++;
		cursorPos = 0;
		inputCount++;
	}

	/**
	 * Host data is always applied to the full-size buffer. The 80x24 contents are copied into its
	 * first 1920 cells and the rest is nulled; for 132x27 that nulls 1644 cells.
	 */
	private void useFullBuffer() {
		bufferIsCurrent = activeBuffer == modelBuffer;
		if (usesLargeBuffer && bufferIsCurrent) {
			System.arraycopy(modelBuffer, 0, compositeBuffer, 0, DEFAULT_BUFFER_SIZE);
			Arrays.fill(compositeBuffer, DEFAULT_BUFFER_SIZE, compositeBuffer.length, NULL_CHAR);
			activeBuffer = compositeBuffer;
			fieldTable.useAltBuffer();
		}
	}

	/**
	 * Switches back to the 80x24 view only when the cursor and the content measured by
	 * Utils.trimmedLength against NULL_CHAR both stay below 1920 and the field table reports
	 * hasCellsSet.
	 */
	private void useStandardBuffer() throws TalrorelException {
		if (usesLargeBuffer) {
			if (hasPendingUpdate()) {
				if ((cursorPos < DEFAULT_BUFFER_SIZE) && Utils.trimmedLength(compositeBuffer, NULL_CHAR) < DEFAULT_BUFFER_SIZE
						&& fieldTable.hasCellsSet()) {
					System.arraycopy(compositeBuffer, 0, modelBuffer, 0, DEFAULT_BUFFER_SIZE);
					activeBuffer = modelBuffer;
					fieldTable.useMainBuffer();
					bufferIsCurrent = true;
				} else {
					// The content does not fit, so the full-size buffer stays active and
					// getColumns/getRows report the transport size.
					bufferIsCurrent = false;
				}
			} else if (bufferIsCurrent) {
				System.arraycopy(compositeBuffer, 0, modelBuffer, 0, DEFAULT_BUFFER_SIZE);
				activeBuffer = modelBuffer;
				fieldTable.useMainBuffer();
			}
		}
	}

	/**
	 * This function waits for the specified number of milliseconds for the tn3270 connection to receive data.
	 * 
	 * @param millis
	 *            the number of milliseconds to wait for data.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public synchronized void waitForData(int millis) throws TalrorelException {
		int messageCount = 0;
		log.info("In wait()");
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		useFullBuffer();
		DataBuffer ib = transport.receive(millis);
		// Exactly one command is handled per receive. break message skips the WCC and order
		// parsing that only write commands need.
		message: if (ib.remaining() > 0) {
			messageCount++;
			byte command = ib.read();
			boolean write = false;
			switch (command) {
			case CMD_WRITE:
			case CMD_WRITE_SNA:
				log.info("Write command");
				write = true;
				break;
			case CMD_ERASE_WRITE_ALTERNATE_SNA:
			case CMD_ERASE_WRITE_SNA:
			case CMD_ERASE_WRITE:
			case CMD_ERASE_WRITE_ALTERNATE:
				log.info("Erase Write (Alt) command");
				eraseBuffer();
				write = true;
				break;
			case CMD_ERASE_UNPROTECTED:
			case CMD_ERASE_UNPROTECTED_SNA:
				log.info("Erase Unprotected command");
				clearRange(0, activeBuffer.length);
				fieldTable.resetUnprotectedModified();
				// The keyboard must be unlocked first, because moveToFirstField throws while it is
				// locked.
				keyboardLocked = false;
				moveToFirstField();
				inputCount++;
				break;
			case CMD_READ_BUFFER:
			case CMD_READ_BUFFER_SNA:
				log.info("Read Buffer command");
				readBuffer(AID_NONE);
				break;
			case CMD_READ_MODIFIED_SNA:
			case CMD_READ_MODIFIED:
			case CMD_READ_MODIFIED_ALL_SNA:
				log.info("Read Modified command");
				readModified(AID_NONE);
				break;
			case CMD_WRITE_STRUCTURED:
			case CMD_WRITE_STRUCTURED_SNA:
				log.info("Write structured field command");
				parseStructuredFields(ib);
				break message;
			case CMD_ESCAPE:
				// The byte after this command is consumed unread. Anything beyond it is only
				// logged as extra data.
				ib.skip(1); // Skip the byte that follows
				break;
			case CMD_NOP:
				log.info("NOP command");
				break message;
			default:
				log.info("Invalid command " + Utils.toHex(command));
			}
			if (!write) {
				if (ib.remaining() > 0)
					log.info("Extra data at end of command");
			} else {
				if (ib.remaining() > 0) {
					readWcc(ib);
					parseOrders(ib);
				}
			}
		}
		useStandardBuffer();
		if (log.isInfoEnabled()) {
			log.info("Received " + messageCount + " message(s)");
			log.info("Received " + (updateCount - savedUpdateCount) + " update(s)");
			log.info("Received " + (inputCount - savedInputCount) + " cursor position(s)");
		}
		if (messageCount > 0)
			logBuffer("After update(s)");
	}

	private void readWcc(DataBuffer ib) throws TalrorelException {
		// The WCC is decoded to its 6-bit index before its bits are tested. An unmapped WCC
		// becomes 0, so none of the actions below fire.
		byte wcc = DECODE_TABLE[ib.read() & 0XFF];
		if (wcc == UNSET_BYTE) {
			log.info("Invalid WCC");
			wcc = 0;
		}
		if ((wcc & WCC_ALARM) != 0) {
			log.info("Alarm sounded");
			alarmCount++;
		}
		if ((wcc & WCC_KEYBOARD_RESTORE) != 0) {
			log.info("Keyboard restored");
			keyboardLocked = false;
		}
		if ((wcc & WCC_RESET_MDT) != 0) {
			log.info("All MDT reset");
			fieldTable.resetUnprotectedModified();
		}
	}

	/**
	 * For a mapped byte the result is its 6-bit index. For an unmapped byte the result is built
	 * from its low six bits.
	 */
	private byte mapAttribute(byte attr) {
		int i = DECODE_TABLE[attr & 0XFF];
		if (i == UNSET_BYTE) {
			log.info("Non standard attribute=" + Utils.toHex(attr));
			// Worked values: low six bits 0x05 give 0x45, and then 0xC5 because the low nibble is
			// 1-9. Bits 0x21 give 0xE1, which is cut back to 0x61. Bits 0x30 give 0x70, which
			// becomes 0xF0.
			i = (attr & 0X3F | DIGIT_BASE_BIT);
			if (((i & 0X0F) > 0) & ((i & 0X0F) < 10))
				i |= DIGIT_HIGH_BIT;
			if ((i & 0X3F) == 0x21)
				i &= 0X7F;
			if ((i & 0X3F) == 0x30)
				i |= DIGIT_HIGH_BIT;
		}
		return (byte) i;
	}

	private void parseOrders(DataBuffer ib) throws TalrorelException {
		boolean displayChar = false;
		// Each write starts at address 0 and moves only through orders. displayChar is true only
		// right after a data character, and it controls whether PT nulls the remainder of the
		// field.
		int curpos = 0;
		while (ib.remaining() > 0) {
			byte sequencedByte = ib.read();
			switch (sequencedByte) {
			// Write and read command bytes appearing inside the order stream are ignored.
			case CMD_WRITE:
				break;
			case CMD_READ_BUFFER:
				break;
			// Moves to the first data cell of the next unprotected field. Cells
			// up to the first attribute passed are nulled, but only when a character was just
			// written.
			case ORDER_PT:
				log.info("Tab order");
				boolean hasChar = true;
				for (; curpos < activeBuffer.length; curpos++) {
					if (fieldTable.isUsedAt(curpos) && !fieldTable.isProtectedAt(curpos))
						break;
					if (fieldTable.isUsedAt(curpos))
						hasChar = false;
					else if (displayChar && hasChar)
						activeBuffer[curpos] = NULL_CHAR;
				}
				// When no such field exists before the end, the position becomes the buffer length
				// and the modulo turns it into 0. The search does not continue from the top.
				if (curpos < activeBuffer.length)
					curpos++;
				curpos %= activeBuffer.length;
				updateCount++;
				displayChar = false;
				break;
			case ORDER_SF:
				log.info("Start Field order");
				// The attribute goes into the field table, and writeCell nulls activeBuffer at
				// that cell.
				byte attr = mapAttribute(ib.read());
				fieldTable.writeCell(attr, curpos++);
				updateCount++;
				curpos %= activeBuffer.length;
				displayChar = false;
				break;
			case ORDER_SBA:
				log.info("Set Buffer Address order");
				curpos = readAddress(ib);
				displayChar = false;
				break;
			case ORDER_IC:
				log.info("Insert Cursor order");
				cursorPos = curpos;
				inputCount++;
				displayChar = false;
				break;
			case ORDER_RA:
				log.info("Repeat to address order");
				int addr = readAddress(ib);
				byte fillChar = ib.read();
				// A GE fill character is replaced by NULL_FILL_CHAR, and the byte that follows it
				// is dropped.
				if (fillChar == ORDER_GE) {
					log.info("GE Suborder");
					ib.skip(1);
					fillChar = NULL_FILL_CHAR;
				}
				// The fill stops before the stop address. When addr is not after curpos the fill
				// wraps, so addr == curpos fills the whole buffer. For example, on 1920 cells
				// curpos 1900 and addr 10 fill 1900-1919 and 0-9, and the position ends on 10.
				if (addr > curpos) {
					Arrays.fill(activeBuffer, curpos, addr, fillChar);
					fieldTable.clearRange(curpos, addr);
				} else {
					Arrays.fill(activeBuffer, curpos, activeBuffer.length, fillChar);
					fieldTable.clearRange(curpos, activeBuffer.length);
					Arrays.fill(activeBuffer, 0, addr, fillChar);
					fieldTable.clearRange(0, addr);
				}
				updateCount++;
				curpos = addr % activeBuffer.length;
				displayChar = false;
				break;
			case ORDER_EUA:
				log.info("Erase Unprotected to Address order");
				int endPos = readAddress(ib);
				clearRange(curpos, endPos);
				curpos = endPos % activeBuffer.length;
				updateCount++;
				displayChar = false;
				break;
			case ORDER_SFE:
				log.info("SFE Order");
				int numPairs = ib.read() & 0XFF;
				for (int i = 0; i < numPairs; i++) {
					byte type = ib.read();
					byte value = ib.read();
					// Only 0xC0 pairs create fields, one per pair at successive positions. Every
					// other pair is read and ignored.
					if ((type & 0XFF) == 0XC0) {
						log.info("Start Field");
						attr = mapAttribute(value);
						fieldTable.writeCell(attr, curpos++);
						updateCount++;
						curpos %= activeBuffer.length;
					}
				}
				displayChar = false;
				break;
			case ORDER_MF:
				log.info("MF Order");
				// The count byte gives the number of type/value pairs, and each pair is two bytes.
				ib.skip((ib.read() & 0XFF) * 2);
				displayChar = false;
				break;
			case ORDER_SA:
				log.info("SA Order");
				ib.skip(2);
				displayChar = false;
				break;
			case ORDER_DBCS:
				throw new TalrorelException(TalrorelException.MODEL_ERROR, "Double byte characters not supported");
			// Falls through to default on purpose, so the GE character is stored as NULL_FILL_CHAR
			// after skipping its code byte.
			case ORDER_GE:
				log.info("Main GE Order");
				ib.skip(1);
				sequencedByte = NULL_FILL_CHAR;
			default:
				// A data byte replaces any attribute that was at this cell.
				fieldTable.clearCell(curpos);
				activeBuffer[curpos++] = sequencedByte;
				updateCount++;
				curpos %= activeBuffer.length;
				displayChar = true;
				break;
			case ORDER_NOP:
				break;
			}
		}
	}

	private void parseStructuredFields(DataBuffer ib) throws TalrorelException {
		// Outside RFC 2355 and TN3270E, a query reply is sent once, right after the first
		// structured field. The flag is cleared by writeQueryReply and sendQueryReply.
		needsQueryReply = !rfc2355 && !transport.isTn3270e();
		while (ib.remaining() > 0) {
			// The 2-byte length counts itself and the command byte, so i is what remains of the
			// field. For example, length 0x0005 leaves 5 - 2 - 1 = 2 bytes.
			int i = ((ib.read() & 0XFF) << 8);
			i += (ib.read() & 0XFF);
			i -= 2;
			byte command = ib.read();
			i--;
			switch (command) {
			case SFC_SET_REPLY_MODE:
				log.info("SetReplyMode");
				ib.skip(i);
				break;
			case SFC_ERASE_RESET:
				log.info("EraseReset");
				eraseReset(ib);
				break;
			case SFC_CREATE_PARTITION:
				log.info("CreatePartition");
				ib.skip(i);
				cursorPos = 0;
				break;
			case 0x01:
				log.info("ReadPartition");
				readPartition(ib, i);
				break;
			case SFC_OUTBOUND_DS:
				log.info("OutboundDS");
				outboundDs(ib, i);
				break;
			default:
				log.info("Unsupported structured field command " + Utils.toHex(command));
				DataBuffer queryReply = new DataBuffer(3);
				// Any unsupported structured field is answered with the 3-byte reply 0x88 0x00
				// 0x00 before its body is skipped.
				queryReply.append(AID_STRUCTURED_FIELD);
				queryReply.append((byte) 0x00);
				queryReply.append((byte) 0x00);
				transport.send(queryReply);
				ib.skip(i);
			}
			if (needsQueryReply) {
				DataBuffer ob = new DataBuffer(80);
				sendQueryReply(ob);
			}
		}
	}

	private void sendQueryReply(DataBuffer ob) throws TalrorelException {
		log.info("Sending Query Reply");
		ob.append(AID_STRUCTURED_FIELD);
		for (int i = 0; i < QUERY_REPLY_IDS.length; i++)
			writeQueryReply(QUERY_REPLY_IDS[i], ob);
		transport.send(ob);
		needsQueryReply = false;
	}

	private void readPartition(DataBuffer ib, int length) throws TalrorelException {
		DataBuffer queryReply = new DataBuffer(80);
		int numIds = 0;
		byte partition = ib.read();
		byte sfc = ib.read();
		length -= 2;
		switch (sfc) {
		case CMD_READ_BUFFER_SNA:
			log.info("ReadBuffer");
			if (partition == 0)
				readBuffer(AID_READ_PARTITION);
			ib.skip(length);
			break;
		case CMD_READ_MODIFIED_SNA:
			log.info("ReadModified");
			if (partition == 0)
				readModified(AID_READ_PARTITION);
			ib.skip(length);
			break;
		case CMD_READ_MODIFIED_ALL_SNA:
			log.info("ReadModifiedAll");
			if (partition == 0)
				readModified(AID_READ_PARTITION);
			ib.skip(length);
			break;
		case 0x02:
			log.info("Query");
			sendQueryReply(queryReply);
			keyboardLocked = true;
			ib.skip(length);
			break;
		case 0x03:
			log.info("QueryList");
			// A query list is answered only for partition 0xFF. Any other partition is skipped
			// without a reply.
			if ((partition & 0xFF) != 0xFF) {
				ib.skip(length);
				break;
			}
			byte type = ib.read();
			length--;
			queryReply.append(AID_STRUCTURED_FIELD);
			switch (type) {
			default:
				log.info("Unknown Query List Type " + Utils.toHex(type));
				ib.skip(length);
				break;
			case QUERY_ALL_TYPE:
				log.info("All\n");
				ib.skip(length);
				for (int i = 0; i < QUERY_REPLY_IDS.length; i++)
					writeQueryReply(QUERY_REPLY_IDS[i], queryReply);
				break;
			case 0x40:
				log.info("Equivalent+List");
				ib.skip(length);
				for (int i = 0; i < QUERY_REPLY_IDS.length; i++)
					writeQueryReply(QUERY_REPLY_IDS[i], queryReply);
				break;
			case 0x00:
				log.info("List");
				for (int i = 0; i < length; i++) {
					int idx = Utils.indexOf(ib.read(), QUERY_REPLY_IDS);
					if (idx != -1) {
						writeQueryReply(QUERY_REPLY_IDS[idx], queryReply);
						numIds++;
					}
				}
				// When none of the requested ids is known, a single reply with id byte 0xFF and no
				// body is still sent.
				if (numIds <= 0)
					writeQueryReply((short) -1, queryReply);
			}
			transport.send(queryReply);
			keyboardLocked = true;
			break;
		default:
			log.info("Unknown WSF Command " + Utils.toHex(sfc));
			ib.skip(length);
		}
	}

	private void writeQueryReply(short id, DataBuffer ob) throws TalrorelException {
		int numCharacters = transport.getColumns() * transport.getRows();
		// Two placeholder bytes are reserved for the length and filled in below. The length counts
		// the two bytes, 0x81, the id and the body, so an id with no body gives 4 and
		// QUERY_REPLY_REPLY_MODES gives 6.
		int lengthIndex = ob.size();
		ob.append((byte) 0);
		ob.append((byte) 0);
		ob.append(SF_QUERY_REPLY);
		ob.appendData((byte) id);
		switch (id) {
		default:
			break;
		case QUERY_REPLY_SUMMARY:
			for (int i = 0; i < QUERY_REPLY_IDS.length; i++)
				ob.appendData(QUERY_REPLY_IDS[i]);
			break;
		case QUERY_REPLY_USABLE_AREA:
			ob.append((byte) 1);
			ob.append((byte) 0);
			// Columns and rows follow getColumns/getRows, which may report the 80x24 view.
			// numCharacters always uses the transport size.
			ob.append((byte) (getColumns() >>> 8));
			ob.append((byte) getColumns());
			ob.append((byte) (getRows() >>> 8));
			ob.append((byte) getRows());
			ob.append((byte) 1);
			ob.append((byte) 0);
			ob.append((byte) 1);
			ob.append((byte) 0);
			ob.append((byte) 0x48);
			ob.append((byte) 0);
			ob.append((byte) 1);
			ob.append((byte) 0);
			ob.append((byte) 0x45);
			ob.append((byte) 8);
			ob.append((byte) 20);
			// Big-endian 16-bit count. For example, 80 x 24 = 1920 = 0x0780 goes out as 0x07,
			// 0x80.
			ob.appendData((byte) (numCharacters >>> 8));
			ob.appendData((byte) numCharacters);
			break;
		case QUERY_REPLY_CHARACTER_SETS:
			ob.append((byte) 0x02);
			ob.append((byte) 0x10);
			ob.append((byte) 0x08);
			ob.append((byte) 0x10);
			ob.append((byte) 0x00);
			ob.append((byte) 0x00);
			ob.append((byte) 0x00);
			ob.append((byte) 0x00);
			ob.append((byte) 0x09);
			ob.append((byte) 0x00);
			ob.append((byte) 0x10);
			ob.append((byte) 0x00);
			ob.append((byte) 0x02);
			ob.append((byte) 0xB4);
			// Big-endian 16-bit code page number, so 37 goes out as 0x00, 0x25.
			int personalityCodePage = codePage.codepageNumber();
			ob.appendData((byte) (personalityCodePage >>> 8));
			ob.appendData((byte) (personalityCodePage));
			ob.append((byte) 0x00);
			ob.append((byte) 0x37);
			ob.append((byte) 0x01);
			ob.append((byte) 0x10);
			ob.append((byte) 0xF1);
			ob.append((byte) 0x03);
			ob.append((byte) 0xC3);
			ob.append((byte) 0x01);
			ob.append((byte) 0x36);
			ob.append((byte) 0x00);
			ob.append((byte) 0x37);
			break;
		case QUERY_REPLY_COLOR:
			ob.append((byte) 0x00);
			ob.append((byte) 0x08);
			ob.append((byte) 0x00);
			ob.append((byte) 0xF4);
			// Seven values, each written twice, gives 14 bytes.
			for (int i = 0xF1; i <= 0xF7; i++) {
				ob.appendData((byte) i);
				ob.appendData((byte) i);
			}
			break;
		case QUERY_REPLY_HIGHLIGHTING:
			ob.append((byte) 0x04);
			ob.append((byte) 0x00);
			ob.append((byte) 0xf0);
			ob.append((byte) 0xf1);
			ob.append((byte) 0xf1);
			ob.append((byte) 0xf2);
			ob.append((byte) 0xf2);
			ob.append((byte) 0xf4);
			ob.append((byte) 0xf4);
			break;
		case QUERY_REPLY_REPLY_MODES:
			ob.append((byte) 0);
			ob.append((byte) 1);
		}
		int lengthSF = ob.size() - lengthIndex;
		ob.set(lengthIndex, (byte) (lengthSF >>> 8));
		ob.set(lengthIndex + 1, (byte) (lengthSF));
		needsQueryReply = false;
	}

	private void eraseReset(DataBuffer ib) throws TalrorelException {
		byte type = ib.read();
		switch (type) {
		case (byte) 0x80:
			log.info("Alternate");
			eraseBuffer();
			break;
		case 0x00:
			log.info("Default");
			eraseBuffer();
			break;
		default:
			log.info("Unknown type " + Utils.toHex(type));
		}
	}

	/**
	 * length excludes the structured field header. Reading the partition byte leaves length - 1
	 * bytes, reading the type as well leaves length - 2, and the orders of a write are the
	 * length - 3 bytes after its WCC.
	 */
	private void outboundDs(DataBuffer ib, int length) throws TalrorelException {
		byte partition = ib.read();
		if (partition != 0) {
			log.trace("Invalid partition " + Utils.toHex(partition));
			ib.skip(length - 1);
			return;
		}
		byte command = ib.read();
		switch (command) {
		case CMD_WRITE_SNA:
			log.info("Write");
			readWcc(ib);
			parseOrders(ib.read(length - 3));
			break;
		case CMD_ERASE_WRITE_SNA:
		case CMD_ERASE_WRITE_ALTERNATE_SNA:
			log.info("EraseWrite(Alternate)");
			eraseBuffer();
			readWcc(ib);
			parseOrders(ib.read(length - 3));
			break;
		case CMD_ERASE_UNPROTECTED_SNA:
			log.info("EraseAllUnprotected");
			clearRange(0, activeBuffer.length);
			fieldTable.resetUnprotectedModified();
			// The unlock has to come before moveToFirstField, which throws while the keyboard is
			// locked.
			keyboardLocked = false;
			moveToFirstField();
			inputCount++;
			break;
		default:
			log.info("Unknown type " + Utils.toHex(command));
			ib.skip(length - 2);
		}
	}

	/**
	 * Returns true if the current screen's keyboard is locked.
	 * 
	 * @return true if the current screen's keyboard is locked.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public boolean isKeyboardLocked() throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		return keyboardLocked;
	}

	/**
	 * Returns true if the keyboard is unlocked and the screen has been updated or has a new cursor position.
	 * 
	 * @return true if the keyboard is unlocked and the screen has been updated or has a new cursor position.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public boolean hasPendingUpdate() throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		// True only when the keyboard is unlocked and either the update count or the cursor count
		// has changed since the last snapshot.
		boolean hasUpdates = true;
		if (keyboardLocked)
			hasUpdates = false;
		else if ((savedUpdateCount == updateCount) && (savedInputCount == inputCount))
			hasUpdates = false;
		return hasUpdates;
	}

	/**
	 * Resets the screen's saved update and cursor counts.
	 * 
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public void clearPendingUpdate() throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		savedUpdateCount = updateCount;
		savedInputCount = inputCount;
	}

	/**
	 * Returns the number of alarms sounded since the last transmission to the host.
	 * 
	 * @return the number of alarms sounded.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public long getAlarmCount() throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		return alarmCount - savedAlarmCount;
	}

	/**
	 * Reset the screen's alarm count.
	 * 
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public void resetAlarmCount() throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		// Sets the count back to the last snapshot, so getAlarmCount returns 0 until the next
		// alarm.
		alarmCount = savedAlarmCount;
	}

	/**
	 * This function extracts a string of the displayed characters from the current screen, starting at the position specified.
	 * 
	 * @param position
	 *            the linear, or flattened, array position of the first character to be extracted from the current screen.
	 * @param length
	 *            the number of characters to be extracted from the current screen.
	 * @return the string of the displayed characters.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public synchronized String getText(int position, int length) throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		if (position < 0 || position >= activeBuffer.length)
			throw new IllegalArgumentException("Invalid position: " + position);
		if (length < 0 || length > activeBuffer.length)
			throw new IllegalArgumentException("Invalid length: " + length);
		char[] data = new char[length];
		if (length == 0)
			return new String(data);
		boolean hidden = false;
		// Hidden is taken from the attribute that owns the first position, wrapping backwards if
		// needed. It is then updated at each attribute crossed, and the data of a
		// non-display field is hidden.
		if (fieldTable.hasContent() && !fieldTable.isUsedAt(position)) {
			int[] cellIndex = { position };
			fieldTable.prevUsedWrapping(cellIndex);
			hidden = !fieldTable.isDisplayedAt(cellIndex[0]);
		}
		for (int i = 0; i < length; i++) {
			if (fieldTable.isUsedAt(position)) {
				hidden = !fieldTable.isDisplayedAt(position);
				data[i] = ' ';
			} else if (activeBuffer[position] == BLANK_CHAR || activeBuffer[position] == FORM_FEED_CHAR || activeBuffer[position] == CARRIAGE_RETURN_CHAR
					|| activeBuffer[position] == NEW_LINE_CHAR || activeBuffer[position] == END_OF_MEDIUM_CHAR || activeBuffer[position] == NULL_CHAR
					|| (activeBuffer[position] & 0XFF) == 0XFF)
				data[i] = ' ';
			else if (hidden)
				data[i] = ' ';
			else if (activeBuffer[position] == NULL_FILL_CHAR)
				data[i] = '\u2022'; // Bullet character
			else if (activeBuffer[position] == FIELD_SEPARATOR_CHAR)
				data[i] = '\uE07C'; // PUA Field Separator
			else if (activeBuffer[position] == END_OF_FIELD_CHAR)
				data[i] = '\uE07E'; // PUA End of Field
			else
				data[i] = codePage.decode(activeBuffer[position]).charAt(0);
			// Reading wraps, so on 1920 cells position 1900 and length 40 returns cells 1900-1919
			// followed by 0-19.
			if (++position >= activeBuffer.length)
				position %= activeBuffer.length;
		}
		return new String(data);
	}

	/**
	 * This function types text into the current field of the screen.
	 * <p>
	 * The input text is not actually transmitted to the remote host until the <code>sendKey()</code> function is used to send an AID Key.
	 * 
	 * @param s
	 *            the input string of the text to enter into the current field.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public synchronized void typeText(String s) throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		if (keyboardLocked)
			throw new TalrorelException(TalrorelException.KEYBOARD_LOCKED_ERROR, "Keyboard is locked");
		if (Utils.isEmpty(s))
			return;
		byte[] data = codePage.encode(s);
		int[] position = new int[1];
		// position[0] holds the attribute of the field being typed into. It is only refreshed when
		// the cursor steps over an attribute.
		if (fieldTable.hasContent()) {
			position[0] = cursorPos;
			fieldTable.prevUsedWrapping(position);
			if (protectedFields && fieldTable.isProtectedAt(position[0]))
				throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Protected field");
		}
		int length = s.length();
		for (int i = 0; i < length; i++) {
			if (fieldTable.hasContent()) {
				// A cursor sitting on an attribute is moved to the next data cell, skipping runs
				// of adjacent attributes. "No data field" is thrown when none is reached.
				if (fieldTable.isUsedAt(cursorPos)) {
					boolean fastForward = fieldTable.isNumericAt(cursorPos);
					boolean endOfScreen = false;
					do {
						position[0] = cursorPos;
						if (fieldTable.isProtectedAt(position[0]) && fastForward) {
							endOfScreen = fieldTable.nextUnprotectedWrapping(position) != 0;
							cursorPos = (position[0] + 1) % activeBuffer.length;
						} else if (fieldTable.isUsedAt((position[0] + 1) % activeBuffer.length)) {
							position[0]++;
							if (position[0] >= activeBuffer.length && !endOfScreen)
								position[0] = 0;
							cursorPos = position[0] % activeBuffer.length;
						} else
							cursorPos = (position[0] + 1) % activeBuffer.length;
						fastForward = true;
					} while (position[0] < activeBuffer.length && fieldTable.isUsedAt(cursorPos));
					if (position[0] >= activeBuffer.length || fieldTable.isUsedAt(cursorPos))
						throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "No data field");
				}
				if (protectedFields && fieldTable.isProtectedAt(position[0]))
					throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Protected field");
				char c = s.charAt(i);
				// Numeric fields accept only digits, uppercase letters, space, NUL, '.' and '-'.
				if (fieldTable.isNumericAt(position[0]) && !Character.isDigit(c) && !Character.isUpperCase(c) && c != ' ' && c != '\000'
						&& c != '.' && c != '-')
					throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Numeric field");
				// Every typed character marks its field, so readModified will report it.
				fieldTable.setModifiedAt(position[0]);
			}
			// Text is written even on an unformatted screen and wraps from the last cell to 0.
			activeBuffer[cursorPos] = data[i];
			cursorPos++;
			if (cursorPos >= activeBuffer.length)
				cursorPos %= activeBuffer.length;
		}
	}

	/**
	 * Returns the linear, or flattened, array position of the current cursor location.
	 * 
	 * @return the linear, or flattened, array position of the current cursor location.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public int getCursorPosition() throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		return cursorPos;
	}

	/**
	 * This function moves the cursor location to the linear, or flattened, array position specified.
	 * 
	 * @param position
	 *            the linear, or flattened, array position of the new cursor location.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public void setCursorPosition(int position) throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		if (keyboardLocked)
			throw new TalrorelException(TalrorelException.KEYBOARD_LOCKED_ERROR, "Keyboard is locked");
		if (position < 0 || position >= activeBuffer.length)
			throw new IllegalArgumentException("Invalid cursor position: " + position);
		cursorPos = position;
	}

	/**
	 * This function moves the cursor location to the first data position following a field attribute found by the field table.
	 * <p>
	 * Any unformatted screen will return the cursor location to zero (the origin).
	 * 
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public synchronized void moveToFirstField() throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		if (keyboardLocked)
			throw new TalrorelException(TalrorelException.KEYBOARD_LOCKED_ERROR, "Keyboard is locked");
		// Starting at -1 lets an attribute at cell 0 be found. The loop repeats while the cell
		// after the found attribute is itself an attribute, and falls back to 0 if no data cell is
		// found.
		int[] position = { -1 };
		cursorPos = 0;
		byte b;
		do {
			b = fieldTable.nextUnprotectedCell(position);
			if (b != 0)
				cursorPos = (position[0] + 1) % activeBuffer.length;
		} while (b != 0 && fieldTable.isUsedAt(cursorPos));
		if (fieldTable.isUsedAt(cursorPos))
			cursorPos = 0;
	}

	/**
	 * Erase the current screen (by filling it with nulls) while honoring any protected fields.
	 * 
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public void eraseUnprotected() throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		if (keyboardLocked)
			throw new TalrorelException(TalrorelException.KEYBOARD_LOCKED_ERROR, "Keyboard is locked");
		clearRange(0, activeBuffer.length);
		fieldTable.resetUnprotectedModified();
	}

	/**
	 * Returns a field attribute found by searching the field table from the given position.
	 * 
	 * @param position
	 *            an input/output parameter containing the linear, or flattened, array position to search from.
	 * @return the field attribute.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public byte getFieldAttribute(int[] position) throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		return fieldTable.nextUsedCell(position);
	}

	/**
	 * Returns a field attribute found by searching the field table from the given position.
	 * 
	 * @param position
	 *            an input/output parameter containing the linear, or flattened, array position to search from.
	 * @return the field attribute.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public byte getFieldBeginning(int[] position) throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		return fieldTable.nextProtectedCell(position);
	}

	/**
	 * Returns a field attribute found by searching the field table backwards from the given position.
	 * 
	 * @param position
	 *            an input/output parameter containing the linear, or flattened, array position to search from.
	 * @return the field attribute.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public byte getFieldEnd(int[] position) throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		return fieldTable.prevUnprotectedWrapping(position);
	}

	/**
	 * Returns a field attribute found by searching the field table forwards from the given position.
	 * 
	 * @param position
	 *            an input/output parameter containing the linear, or flattened, array position to search from.
	 * @return the field attribute.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public byte getFieldFormat(int[] position) throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		return fieldTable.nextUnprotectedWrapping(position);
	}

	/**
	 * Returns the field attribute at or before the given position.
	 * 
	 * @param position
	 *            an input/output parameter containing the linear, or flattened, array position to search from.
	 * @return the field attribute.
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public byte getFieldStart(int[] position) throws TalrorelException {
		if (!open)
			throw new TalrorelException(TalrorelException.MODEL_ERROR, "Model is closed");
		position[0]++;
		return fieldTable.prevUsedWrapping(position);
	}

	/**
	 * Close the current tn3270 session.
	 * 
	 * @throws TalrorelException
	 *             if a general error occurs.
	 */
	public synchronized void close() throws TalrorelException {
		// The finally block resets state even if the transport fails to close, so the model can be
		// opened again afterwards.
		try {
			if (open)
				transport.close();
		} finally {
			open = false;
			keyboardLocked = false;
			bufferIsCurrent = true;
			usesLargeBuffer = false;
			modelBuffer = null;
			compositeBuffer = null;
			activeBuffer = null;
		}
	}

	/**
	 * Test client.
	 * 
	 * @param args
	 *            command line parameters.
	 */
	public static void main(String[] args) {
		System.setProperty("test.logLevel", "trace");
		try {
			TalrorelProperties properties = new TalrorelProperties("test");
			Logger log = new Logger(properties);
			ScreenModel m = new ScreenModel(properties, log);
			m.openWithTrace("c:\\t\\trace.log");
			for (int i = 0; true; i++) {
				m.log.info("HERE" + i);
				do {
					m.waitForData(100);
				} while (!m.hasPendingUpdate());
				m.clearPendingUpdate();
			}
		} catch (Exception e) {
			System.out.println("HERE EXCEPTION");
			e.printStackTrace();
		}
	}
}
