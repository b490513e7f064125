/*
 * Accepts TCP connections on a port and serves each one on its own thread. serve wraps the socket
 * streams in a Request, sets the reply to Connection: close, and parses the request line and
 * headers through readRequest. It then passes the Request to the single IHandler. A parse failure
 * becomes 400 and a handler exception becomes 500. In every case replyFinish and a flush run, and
 * the socket is closed in finally.
 */
package de.syrivik.nanoweb.daemon;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.Request;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Plain HTTP/1.x server: one thread per connection, one request per connection. The request line
 * and headers are read into a Request; the body stays in its reader for the handler.
 */
public class MiniServer implements Runnable {
	private static final String logname = "MiniServer";

	private int port;
	private IHandler handler;

	public MiniServer(int port, IHandler handler) {
		this.port = port;
		this.handler = handler;
	}

	public void run() {
		// try-with-resources closes the listening socket if accept throws, which ends the loop;
		// run then logs and returns.
		try (ServerSocket server = new ServerSocket(port)) {
			Log.info(logname, "listening on port " + port);
			while (true) {
				final Socket socket = server.accept();
				// Each connection gets its own thread, so a slow client does not hold up the next
				// accept.
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}).start();
			}
		} catch (IOException e) {
			Log.error(logname, "cannot serve on port " + port, e);
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			OutputStream output = new BufferedOutputStream(socket.getOutputStream());
			Request req = new Request(reader, output);
			// Set before parsing, so the 400 and 500 replies carry it as well; only one request is
			// read per connection.
			req.replyHeader("Connection", "close");

			if (readRequest(req, reader)) {
				try {
					handler.handle(req);
				} catch (Exception e) {
					Log.error(logname, "handler failed for " + req.getURI(), e);
					req.replyStatus(500, "Internal Server Error");
				}
			} else {
				req.replyStatus(400, "Bad Request");
			}
			req.replyFinish();
			// BufferedOutputStream keeps bytes until flushed; closing the socket in finally does
			// not flush this wrapper, so without this call the reply could be lost.
			output.flush();
		} catch (IOException e) {
			Log.error(logname, "connection failed", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				Log.error(logname, "close failed", e);
			}
		}
	}

	/**
	 * "METHOD location PROTOCOL", then "Name: value" lines up to an empty one.
	 */
	private boolean readRequest(Request req, BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if (line == null)
			return false;

		String[] parts = line.trim().split(" +");
		if (parts.length != 3 || !parts[1].startsWith("/") || !parts[2].startsWith("HTTP/"))
			return false;

		req.setProtocol(parts[2]);
		if (!req.setMethod(parts[0]))
			return false;
		req.setLocation(parts[1]);

		// Stops at the blank line that ends the headers, or at end of stream.
		while ((line = reader.readLine()) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			// A line with no colon, or with an empty name (colon at 0), rejects the whole request.
			if (colon <= 0)
				return false;
			// The value keeps the space after the colon: "Host: x" passes " x".
			req.addHeader(line.substring(0, colon), line.substring(colon + 1));
		}
		// A null line means the stream ended before the blank line, so the request counts as
		// incomplete.
		return line != null;
	}
}
