/*
 * Stand-in for the jilter library, which no registry serves: the filter side of the milter wire
 * protocol. Each packet is a 4-byte big-endian length (counting the command byte), the command
 * byte and its data; strings end in NUL. Each command calls the handler's callback and answers
 * with its status.
 */
package com.sendmail.jilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class JilterProcessor {
	private final JilterHandler handler;
	private byte[] pending = new byte[0];
	private Properties macros = new Properties();

	public JilterProcessor(JilterHandler handler) {
		this.handler = handler;
	}

	/**
	 * Takes all the bytes given and handles each whole packet; the rest of an unfinished packet is
	 * kept for the next call. False when the connection should close.
	 */
	public boolean process(WritableByteChannel out, ByteBuffer in) throws IOException {
		byte[] all = new byte[pending.length + in.remaining()];
		System.arraycopy(pending, 0, all, 0, pending.length);
		in.get(all, pending.length, all.length - pending.length);

		int pos = 0;
		while (all.length - pos >= 4) {
			int len = ByteBuffer.wrap(all, pos, 4).getInt();
			if (len < 1)
				return false;
			if (all.length - pos - 4 < len)
				break;
			char cmd = (char) all[pos + 4];
			byte[] data = new byte[len - 1];
			System.arraycopy(all, pos + 5, data, 0, len - 1);
			pos += 4 + len;
			if (!command(out, cmd, data))
				return false;
		}
		pending = new byte[all.length - pos];
		System.arraycopy(all, pos, pending, 0, pending.length);
		return true;
	}

	private boolean command(WritableByteChannel out, char cmd, byte[] data) throws IOException {
		switch (cmd) {
		case 'O': {
			ByteBuffer mta = ByteBuffer.wrap(data);
			int version = mta.getInt();
			mta.getInt();
			int protocol = mta.getInt();
			ByteBuffer reply = ByteBuffer.allocate(12);
			reply.putInt(version);
			reply.putInt(handler.getRequiredModifications());
			reply.putInt(~handler.getSupportedProcesses() & 0x7F & protocol);
			send(out, 'O', reply.array());
			return true;
		}
		case 'D': {
			String[] args = strings(Arrays.copyOfRange(data, Math.min(1, data.length), data.length));
			for (int i = 0; i + 1 < args.length; i += 2)
				macros.setProperty(args[i], args[i + 1]);
			return true;
		}
		case 'C':
			reply(out, handler.connect(arg(data, 0), address(data), takeMacros()));
			return true;
		case 'H':
			reply(out, handler.helo(arg(data, 0), takeMacros()));
			return true;
		case 'M':
			reply(out, handler.envfrom(strings(data), takeMacros()));
			return true;
		case 'R':
			reply(out, handler.envrcpt(strings(data), takeMacros()));
			return true;
		case 'L':
			reply(out, handler.header(arg(data, 0), arg(data, 1)));
			return true;
		case 'N':
			reply(out, handler.eoh());
			return true;
		case 'B':
			reply(out, handler.body(ByteBuffer.wrap(data)));
			return true;
		case 'E':
			if (data.length > 0)
				handler.body(ByteBuffer.wrap(data));
			reply(out, handler.eom(new JilterEOMActions(out), takeMacros()));
			return true;
		case 'A':
			handler.abort();
			macros = new Properties();
			return true;
		case 'Q':
			return false;
		case 'K':
			macros = new Properties();
			return true;
		case 'T':
		case 'U':
			reply(out, JilterStatus.SMFIS_CONTINUE);
			return true;
		default:
			return false;
		}
	}

	public void close() {
		handler.close();
	}

	private Properties takeMacros() {
		Properties p = macros;
		macros = new Properties();
		return p;
	}

	/** The address of a connect packet: host, family '4' or '6', port, address; else null. */
	private static InetAddress address(byte[] data) {
		int nul = 0;
		while (nul < data.length && data[nul] != 0)
			nul++;
		if (nul + 4 > data.length || (data[nul + 1] != '4' && data[nul + 1] != '6'))
			return null;
		String[] rest = strings(Arrays.copyOfRange(data, nul + 4, data.length));
		try {
			return rest.length > 0 ? InetAddress.getByName(rest[0]) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The n-th NUL-terminated string of the data, or "". */
	private static String arg(byte[] data, int n) {
		String[] args = strings(data);
		return n < args.length ? args[n] : "";
	}

	private static String[] strings(byte[] data) {
		List<String> ret = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < data.length; i++)
			if (data[i] == 0) {
				ret.add(new String(data, start, i - start, StandardCharsets.ISO_8859_1));
				start = i + 1;
			}
		if (start < data.length)
			ret.add(new String(data, start, data.length - start, StandardCharsets.ISO_8859_1));
		return ret.toArray(new String[ret.size()]);
	}

	private static void reply(WritableByteChannel out, JilterStatus status) throws IOException {
		send(out, (char) status.reply, new byte[0]);
	}

	static void send(WritableByteChannel out, char cmd, String... strings) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String s : strings) {
			data.write(s.getBytes(StandardCharsets.ISO_8859_1));
			data.write(0);
		}
		send(out, cmd, data.toByteArray());
	}

	static void send(WritableByteChannel out, char cmd, byte[] data) throws IOException {
		ByteBuffer packet = ByteBuffer.allocate(5 + data.length);
		packet.putInt(data.length + 1).put((byte) cmd).put(data).flip();
		while (packet.hasRemaining())
			out.write(packet);
	}
}
