/*
 * Checks the server's generic behaviour through the shared harness: served attributes, 404 for
 * unmounted or missing paths, a raw malformed request and the disclaimer files. It also starts a
 * second JVM with no arguments to check the usage message, and runs one milter case at the sender
 * step.
 */
package biz.evvimex.clouddirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ServerTest extends ServerHarness {

	@Test
	public void serverAttributesAreServed() throws Exception {
		String body = get("/serverattr/x");
		assertTrue(body, body.contains("zimbra.frontends:ajax\n"));
		assertTrue(body, body.contains("zimbra.login.form.autocomplete:NO\n"));
	}

	@Test
	public void unmountedPathsAnswer404() throws Exception {
		assertEquals(404, http("GET", "/no-such-service/x", null).status);
	}

	@Test
	public void disclaimerPagesAreServedWithTheirType() throws Exception {
		// The raw connection is used because http() does not return the Content-Type.
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL("http://localhost:"
				+ CONF.getProperty("http-port") + "/clouddirectory/disclaimer/disclaimer.html").openConnection();
		assertEquals(200, conn.getResponseCode());
		assertEquals("text/html", conn.getContentType());
		assertTrue(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>"));
		assertEquals(404, http("GET", "/disclaimer/missing.html", null).status);
		// The %2E%2E that decodes to ".." must not reach the config file beside the disclaimer
		// folder.
		assertEquals(404, http("GET", "/disclaimer/%2E%2E/clouddird.cf", null).status);
	}

	@Test
	public void malformedRequestAnswers400() throws Exception {
		try (Socket s = new Socket("localhost", Integer.parseInt(CONF.getProperty("http-port")))) {
			OutputStream out = s.getOutputStream();
			// An unknown method, sent over a raw socket so that no client library rejects it
			// first.
			out.write("FETCH /clouddirectory/serverattr/x HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			String status = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			assertTrue(status, status.startsWith("HTTP/1.0 400 "));
		}
	}

	@Test
	public void startWithoutConfigPrintsUsage() throws Exception {
		// A new JVM on the same classpath with no arguments, so no -c is given.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				Server.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, p.waitFor());
		assertTrue(out, out.contains("usage: clouddird -c <config-dir>"));
	}

	@Test
	public void milterRejectsUnknownSenderAtMail() throws Exception {
		// The sender's domain belongs to no user that the tests insert.
		miltertest("mail.lua", "from=nobody-" + RUN + "@unknown.example", "rcpts=anyone@bank.example", "expect=cr");
	}
}
