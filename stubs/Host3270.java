/*
 * Stand-in for a TN3270 mainframe host. No mainframe can be had here, so this small host serves
 * the README, the example and the tests on this machine. It negotiates TN3270E or plain TN3270,
 * asks the terminal for its query reply, sends 3270 data streams (a LOGON screen, a READY screen
 * with a few commands), reads what the terminal sends back and answers from it.
 *
 * Run it with the JDK's single-file launch: java stubs/Host3270.java [port]
 * (port 3270 by default, 0 for a free one). It listens on 127.0.0.1 only.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Host3270 {
	// telnet
	static final int IAC = 255, DONT = 254, DO = 253, WILL = 251, SB = 250;
	static final int AO = 245, IP = 244, BRK = 243, SE = 240, EOR = 239;
	static final int OPT_BINARY = 0, OPT_TTYPE = 24, OPT_EOR = 25, OPT_TN3270E = 40;
	static final int TT_SEND = 1;
	static final int E_CONNECT = 1, E_DEVICE_TYPE = 2, E_FUNCTIONS = 3, E_IS = 4, E_SEND = 8;

	// 3270 commands, orders, attributes and AIDs
	static final int CMD_WRITE = 0xf1, CMD_ERASE_WRITE = 0xf5, CMD_READ_BUFFER = 0xf2, CMD_READ_MODIFIED = 0xf6;
	static final int CMD_ERASE_ALL_UNPROTECTED = 0x6f, CMD_WSF = 0xf3, SF_OUTBOUND_3270DS = 0x40;
	static final int ORDER_SF = 0x1d, ORDER_SBA = 0x11, ORDER_IC = 0x13, ORDER_RA = 0x3c;
	static final int WCC_RESET_MDT = 0x01, WCC_RESTORE = 0x02, WCC_ALARM = 0x04;
	static final int PROTECTED = 0x20, NUMERIC = 0x10, INTENSIFIED = 0x08, NON_DISPLAY = 0x0c, UNPROTECTED = 0x00;
	static final int AID_NONE = 0x60, AID_ENTER = 0x7d, AID_CLEAR = 0x6d, AID_SELECT = 0x7e, QUERY_REPLY = 0x88;
	static final String PF_AIDS = "f1f2f3f4f5f6f7f8f97a7b7cc1c2c3c4c5c6c7c8c94a4b4c";
	static final String PA_AIDS = "6c6e6b";

	// the byte sent for each 6-bit value of an address, an attribute or a WCC
	static final byte[] CODES = hex("40c1c2c3c4c5c6c7c8c94a4b4c4d4e4f50d1d2d3d4d5d6d7d8d95a5b5c5d5e5f"
			+ "6061e2e3e4e5e6e7e8e96a6b6c6d6e6ff0f1f2f3f4f5f6f7f8f97a7b7c7d7e7f");

	// the screen layout: labels at column 1, inputs behind an attribute at column 10
	static final int INPUT_COLUMN = 10, USERID_ROW = 2, COMMAND_ROW = 3, OUTPUT_ROW = 4, SELECT_ROW = 6;
	static final int LOGON_MESSAGE_ROW = 6, READY_MESSAGE_ROW = 8;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3270;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on " + server.getLocalPort());
		System.out.flush();
		int connections = 0;
		while (true) {
			Socket socket = server.accept();
			String name = String.format("LU%05d", ++connections);
			new Thread(() -> {
				try (socket) {
					new Host3270(socket, name).serve();
				} catch (IOException e) {
					// the terminal went
				}
			}).start();
		}
	}

	private final InputStream in;
	private final OutputStream out;
	private final String name;
	private boolean tn3270e;
	private int rows = 24, columns = 80;
	private Charset codepage = Charset.forName("Cp037");
	private boolean ready;
	private String userid;
	private String pendingRead;

	// what next() read: a record, a negotiation, a subnegotiation or a signal
	static final int RECORD = 0, NEGOTIATION = 1, SUBNEGOTIATION = 2, SIGNAL = 3;
	private byte[] payload;
	private int command, option;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	Host3270(Socket socket, String name) throws IOException {
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		this.name = name;
	}

	void serve() throws IOException {
		negotiate();
		// Read Partition Query
		sendRecord(bytes(CMD_WSF, 0x00, 0x05, 0x01, 0xff, 0x02));
		while (true) {
			int kind = next();
			if (kind == SIGNAL)
				show(command == AO ? "SYSREQ" : "ATTENTION");
			else if (kind == RECORD && !inbound(payload))
				return;
		}
	}

	// ---- telnet ----

	private int read() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	private int next() throws IOException {
		while (true) {
			int b = read();
			if (b != IAC) {
				data.write(b);
				continue;
			}
			int c = read();
			if (c == IAC)
				data.write(c);
			else if (c == EOR) {
				byte[] record = data.toByteArray();
				data.reset();
				// the TN3270E header: data type, request, response and a sequence number
				payload = tn3270e ? Arrays.copyOfRange(record, Math.min(5, record.length), record.length) : record;
				return RECORD;
			} else if (c >= WILL && c <= DONT) {
				command = c;
				option = read();
				return NEGOTIATION;
			} else if (c == SB) {
				ByteArrayOutputStream sub = new ByteArrayOutputStream();
				while (true) {
					int s = read();
					if (s == IAC && (s = read()) == SE)
						break;
					sub.write(s);
				}
				payload = sub.toByteArray();
				return SUBNEGOTIATION;
			} else if (c == IP || c == BRK || c == AO) {
				command = c;
				return SIGNAL;
			}
		}
	}

	private int answer(int telnetOption) throws IOException {
		while (next() != NEGOTIATION || option != telnetOption)
			;
		return command;
	}

	private byte[] subnegotiation() throws IOException {
		while (next() != SUBNEGOTIATION)
			;
		return payload;
	}

	private void negotiate() throws IOException {
		send(bytes(IAC, DO, OPT_TN3270E));
		if (answer(OPT_TN3270E) == WILL) {
			send(bytes(IAC, SB, OPT_TN3270E, E_SEND, E_DEVICE_TYPE, IAC, SE));
			byte[] request = subnegotiation(); // TN3270E DEVICE-TYPE REQUEST <type> [CONNECT <name>]
			int end = 3;
			while (end < request.length && request[end] >= ' ')
				end++;
			String type = new String(request, 3, end - 3, StandardCharsets.US_ASCII);
			terminalType(type);
			send(concat(bytes(IAC, SB, OPT_TN3270E, E_DEVICE_TYPE, E_IS), ascii(type), bytes(E_CONNECT), ascii(name), bytes(IAC, SE)));
			byte[] functions = subnegotiation(); // TN3270E FUNCTIONS REQUEST <functions>
			send(concat(bytes(IAC, SB, OPT_TN3270E, E_FUNCTIONS, E_IS),
					Arrays.copyOfRange(functions, 3, functions.length), bytes(IAC, SE)));
			tn3270e = true;
		} else {
			send(bytes(IAC, DO, OPT_TTYPE));
			answer(OPT_TTYPE);
			send(bytes(IAC, SB, OPT_TTYPE, TT_SEND, IAC, SE));
			byte[] is = subnegotiation(); // TERMINAL-TYPE IS <type>
			terminalType(new String(is, 2, is.length - 2, StandardCharsets.US_ASCII));
			send(bytes(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, OPT_BINARY, IAC, WILL, OPT_BINARY));
		}
	}

	// IBM-3278-<model>[-E]: the model gives rows and columns
	private void terminalType(String type) {
		int model = type.length() > 9 ? type.charAt(9) - '0' : 2;
		int[][] sizes = { { 24, 80 }, { 32, 80 }, { 43, 80 }, { 27, 132 } };
		if (model >= 2 && model <= 5) {
			rows = sizes[model - 2][0];
			columns = sizes[model - 2][1];
		}
	}

	private void sendRecord(byte[] record) throws IOException {
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		if (tn3270e)
			framed.writeBytes(new byte[5]); // 3270-DATA
		for (byte b : record) {
			framed.write(b);
			if ((b & 0xff) == IAC)
				framed.write(b);
		}
		framed.write(IAC);
		framed.write(EOR);
		send(framed.toByteArray());
	}

	private void send(byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	// ---- what the terminal sends ----

	private static int address(int high, int low) {
		return (high & 0xc0) == 0 ? ((high & 0x3f) << 8) | (low & 0xff) : ((high & 0x3f) << 6) | (low & 0x3f);
	}

	/** One field of an inbound record: the address of its SBA and its data. */
	static class Modified {
		int address;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private boolean inbound(byte[] record) throws IOException {
		if (record.length == 0)
			return true;
		int aid = record[0] & 0xff;
		if (aid == QUERY_REPLY) {
			queryReply(record);
			if (userid == null && !ready)
				logon("", false, false);
			return true;
		}
		if (Arrays.equals(record, bytes(0x01, 0x5b, 0x61, 0x02))) { // test request
			show("SYSREQ");
			return true;
		}
		int cursor = record.length >= 3 ? address(record[1], record[2]) : -1;
		if (aid == AID_NONE && "READBUF".equals(pendingRead)) {
			pendingRead = null;
			int characters = 0, fields = 0;
			for (int i = 3; i < record.length; i++) {
				if ((record[i] & 0xff) == ORDER_SF) {
					fields++;
					i++;
				} else
					characters++;
			}
			show("BUFFER " + characters + " CHARACTERS " + fields + " FIELDS");
			return true;
		}
		List<Modified> fields = new ArrayList<>();
		for (int i = 3; i < record.length; i++) {
			if ((record[i] & 0xff) == ORDER_SBA && i + 2 < record.length) {
				Modified field = new Modified();
				field.address = address(record[i + 1], record[i + 2]);
				fields.add(field);
				i += 2;
			} else if (!fields.isEmpty())
				fields.get(fields.size() - 1).data.write(record[i]);
		}
		if (aid == AID_NONE && "READMOD".equals(pendingRead)) {
			pendingRead = null;
			StringBuilder shown = new StringBuilder("MODIFIED");
			for (Modified field : fields)
				shown.append(' ').append(field.address / columns).append(',').append(field.address % columns)
						.append(" (").append(field.data.size()).append(") ").append(text(field));
			show(shown.toString());
		} else if (aid == AID_ENTER)
			enter(fields);
		else if (aid == AID_CLEAR) {
			if (ready)
				ready(true);
			else
				logon("", false, true);
		} else if (aid == AID_SELECT) {
			int selected = -1;
			for (Modified field : fields)
				if (field.address <= cursor)
					selected = field.address;
			show("SELECTED " + (selected / columns) + "," + (selected % columns));
		} else if (aid == 0xf3) { // PF3
			Orders orders = new Orders();
			orders.sba(0, 1);
			orders.text("LOGGED OFF");
			write(CMD_ERASE_WRITE, WCC_RESTORE | WCC_RESET_MDT, orders, false);
			return false;
		} else if (PF_AIDS.indexOf(String.format("%02x", aid)) % 2 == 0)
			show("PF" + (PF_AIDS.indexOf(String.format("%02x", aid)) / 2 + 1));
		else if (PA_AIDS.indexOf(String.format("%02x", aid)) % 2 == 0)
			show("PA" + (PA_AIDS.indexOf(String.format("%02x", aid)) / 2 + 1));
		else
			show(String.format("AID %02X", aid));
		return true;
	}

	private String text(Modified field) {
		return new String(field.data.toByteArray(), codepage);
	}

	private String value(List<Modified> fields, int row) {
		for (Modified field : fields)
			if (field.address == row * columns + INPUT_COLUMN + 1)
				return text(field).replace("\u0000", "").trim();
		return "";
	}

	// From the query reply: the usable area (0x81) and the code page of the character sets (0x85).
	private void queryReply(byte[] record) {
		for (int i = 1; i + 3 < record.length;) {
			int length = ((record[i] & 0xff) << 8) | (record[i + 1] & 0xff);
			if (length < 4)
				break;
			int id = record[i + 3] & 0xff;
			int body = i + 4;
			if (id == 0x81 && length >= 10) {
				columns = ((record[body + 2] & 0xff) << 8) | (record[body + 3] & 0xff);
				rows = ((record[body + 4] & 0xff) << 8) | (record[body + 5] & 0xff);
			} else if (id == 0x85 && length >= 20) {
				// the first descriptor follows DL at body + 8: SET, FLAGS, LCID, then CGCSGID,
				// whose second half is the code page
				int cgcsgid = body + 9 + 3;
				int number = ((record[cgcsgid + 2] & 0xff) << 8) | (record[cgcsgid + 3] & 0xff);
				try {
					codepage = Charset.forName(String.format("Cp%03d", number));
				} catch (IllegalArgumentException e) {
					// keep the code page there is
				}
			}
			i += length;
		}
	}

	private void enter(List<Modified> fields) throws IOException {
		if (!ready) {
			String user = value(fields, USERID_ROW);
			if (user.isEmpty())
				logon("USERID REQUIRED", true, false);
			else {
				userid = user;
				ready(false);
			}
			return;
		}
		String command = value(fields, COMMAND_ROW);
		String upper = command.toUpperCase(Locale.ROOT);
		if (upper.matches("WAIT \\d+")) {
			int seconds = Integer.parseInt(upper.substring(5));
			try {
				Thread.sleep(seconds * 1000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			show("WAITED " + seconds);
		} else if (upper.equals("READBUF") || upper.equals("READMOD")) {
			pendingRead = upper;
			sendRecord(bytes(upper.equals("READBUF") ? CMD_READ_BUFFER : CMD_READ_MODIFIED));
		} else if (upper.equals("ERASE"))
			sendRecord(bytes(CMD_ERASE_ALL_UNPROTECTED));
		else
			show("ECHO " + command);
	}

	// ---- what the host sends ----

	/** 3270 orders and data, on this terminal's columns and code page. */
	class Orders extends ByteArrayOutputStream {
		void sba(int row, int column) {
			write(ORDER_SBA);
			address(row * columns + column);
		}

		void address(int address) {
			address %= rows * columns;
			write(CODES[(address >> 6) & 0x3f]);
			write(CODES[address & 0x3f]);
		}

		void sf(int attribute) {
			write(ORDER_SF);
			write(CODES[attribute]);
		}

		void text(String s) {
			writeBytes(s.getBytes(codepage));
		}

		void label(int row, String label) {
			sba(row, 0);
			sf(PROTECTED);
			text(label);
		}

		void input(int row, int attribute, int length) {
			sba(row, INPUT_COLUMN);
			sf(attribute);
			sba(row, INPUT_COLUMN + 1 + length);
			sf(PROTECTED);
		}
	}

	private void write(int command, int wcc, Orders orders, boolean structured) throws IOException {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		if (structured) {
			int length = 6 + orders.size();
			record.writeBytes(bytes(CMD_WSF, length >> 8, length, SF_OUTBOUND_3270DS, 0x00));
		}
		record.write(command);
		record.write(CODES[wcc]);
		record.writeBytes(orders.toByteArray());
		sendRecord(record.toByteArray());
	}

	private void logon(String message, boolean alarm, boolean structured) throws IOException {
		Orders orders = new Orders();
		orders.sba(0, 0);
		orders.sf(PROTECTED | INTENSIFIED);
		orders.text("HOST STAND-IN LOGON");
		orders.label(USERID_ROW, "USERID");
		orders.input(USERID_ROW, UNPROTECTED, 8);
		orders.label(USERID_ROW + 1, "PASSWORD");
		orders.input(USERID_ROW + 1, UNPROTECTED | NON_DISPLAY, 8);
		orders.label(USERID_ROW + 2, "ACCOUNT");
		orders.input(USERID_ROW + 2, UNPROTECTED | NUMERIC, 6);
		orders.label(LOGON_MESSAGE_ROW, message);
		orders.sba(USERID_ROW, INPUT_COLUMN + 1);
		orders.write(ORDER_IC);
		write(CMD_ERASE_WRITE, WCC_RESTORE | WCC_RESET_MDT | (alarm ? WCC_ALARM : 0), orders, structured);
	}

	private void ready(boolean structured) throws IOException {
		ready = true;
		Orders orders = new Orders();
		orders.sba(0, 0);
		orders.sf(PROTECTED | INTENSIFIED);
		orders.text("READY " + userid);
		orders.label(1, "TERMINAL " + columns + "X" + rows);
		orders.label(COMMAND_ROW, "COMMAND");
		orders.input(COMMAND_ROW, UNPROTECTED, 40);
		orders.label(OUTPUT_ROW, "");
		orders.sba(SELECT_ROW, 0);
		orders.sf(PROTECTED | INTENSIFIED);
		orders.text(" SELECT");
		orders.label(READY_MESSAGE_ROW, "PF3 LOGS OFF");
		orders.sba(COMMAND_ROW, INPUT_COLUMN + 1);
		orders.write(ORDER_IC);
		write(CMD_ERASE_WRITE, WCC_RESTORE | WCC_RESET_MDT, orders, structured);
	}

	// Writes the text into the output line (the message line of LOGON), cleared first with Repeat
	// to Address up to the next field's attribute.
	private void show(String text) throws IOException {
		int start = (ready ? OUTPUT_ROW : LOGON_MESSAGE_ROW) * columns + 1;
		int next = ready ? SELECT_ROW * columns : rows * columns;
		Orders orders = new Orders();
		orders.write(ORDER_SBA);
		orders.address(start);
		orders.write(ORDER_RA);
		orders.address(next);
		orders.write(0x00);
		orders.write(ORDER_SBA);
		orders.address(start);
		orders.text(text.substring(0, Math.min(text.length(), next - start)));
		write(CMD_WRITE, WCC_RESTORE | WCC_RESET_MDT, orders, false);
	}

	// ---- bytes ----

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts)
			all.writeBytes(part);
		return all.toByteArray();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
