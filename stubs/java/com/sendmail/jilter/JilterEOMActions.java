/*
 * Stand-in for the jilter library, which no registry serves: the changes a filter asks for at end
 * of message, sent to the MTA before the final answer.
 */
package com.sendmail.jilter;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public class JilterEOMActions {
	private final WritableByteChannel out;

	JilterEOMActions(WritableByteChannel out) {
		this.out = out;
	}

	public void addrcpt(String recipient) throws IOException {
		JilterProcessor.send(out, '+', recipient);
	}

	public void addheader(String name, String value) throws IOException {
		JilterProcessor.send(out, 'h', name, value);
	}
}
