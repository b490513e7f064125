/*
 * Gives every test class one server per JVM, started in-process on a daemon thread with conf/ as
 * its configuration. It also reads conf/clouddird.cf into CONF, so tests know the ports, database
 * and paths, and can restore settings they change on SiteConfig.mainconf. The helpers reach the
 * server from outside. http/get build URLs under /clouddirectory, sql/value open a fresh JDBC
 * connection per call, mailsTo/awaitMail read the .eml files of the spool named by SENDMAIL_SPOOL,
 * and miltertest runs the external tool against milter-port. pdfText pulls text out of PDFs that
 * the server renders.
 */
package biz.evvimex.clouddirectory;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.junit.BeforeClass;

/**
 * Starts the server once, as its command line does, with conf/ as the config folder, and gives
 * the tests HTTP, SQL, the sendmail stand-in's spool and miltertest.
 */
public abstract class ServerHarness {
	/** Tells this run's rows apart from those of earlier runs. */
	protected static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Filled once by startServer before any test runs; tests read it for settings and as the
	 * source of values to restore.
	 */
	protected static final Properties CONF = new Properties();
	/**
	 * Read from the environment when the class loads; if SENDMAIL_SPOOL is unset, new File(null)
	 * throws NullPointerException.
	 */
	protected static final File SPOOL = new File(System.getenv("SENDMAIL_SPOOL"));
	private static boolean started = false;

	/**
	 * JUnit calls this before each subclass. synchronized and the started flag make the first call
	 * start the server and later calls return at once.
	 */
	@BeforeClass
	public static synchronized void startServer() throws Exception {
		if (started)
			return;
		try (InputStream in = new FileInputStream("conf/clouddird.cf")) {
			CONF.load(in);
		}
		// Daemon, so the still-running server does not keep the JVM alive after the tests.
		Thread server = new Thread(() -> Server.main(new String[] { "-c", "conf" }));
		server.setDaemon(true);
		server.start();
		// Polls the HTTP port up to 100 times 100 ms, 10 s. If it never opens, started stays
		// false, nothing is thrown here, and the tests then fail on their own connections.
		for (int i = 0; i < 100 && !started; i++) {
			try (Socket s = new Socket("localhost", Integer.parseInt(CONF.getProperty("http-port")))) {
				started = true;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	protected static class Reply {
		public int status;
		public String body;
	}

	/**
	 * path is relative to /clouddirectory; with a null form no body is sent and no Content-Type is
	 * set.
	 */
	protected static Reply http(String method, String path, String form) throws IOException {
		URL url = new URL("http://localhost:" + CONF.getProperty("http-port") + "/clouddirectory" + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.status = conn.getResponseCode();
		// HttpURLConnection throws from getInputStream on 4xx and 5xx, so those bodies come from
		// the error stream, which can be null; null becomes "".
		InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return reply;
	}

	protected static String get(String path) throws IOException {
		Reply reply = http("GET", path, null);
		// The path is the assertion message, so a failure names the request.
		assertEquals(path, 200, reply.status);
		return reply.body;
	}

	/**
	 * A new connection per call, closed by the caller's try-with-resources; no connection is
	 * shared between calls.
	 */
	protected static Connection db() throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + CONF.getProperty("db-host") + "/"
				+ CONF.getProperty("db-name"), CONF.getProperty("db-user"), CONF.getProperty("db-password"));
	}

	protected static void sql(String sql, Object... params) throws SQLException {
		try (Connection conn = db(); PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			st.execute();
		}
	}

	/** The first column of the first row, or null. */
	protected static String value(String sql, Object... params) throws SQLException {
		try (Connection conn = db(); PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			// getString also returns numbers as text, so count(*) comes back as a string such as
			// "42" and is compared as one.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** A user of this run: "name-RUN@bank.example", inserted into clouddirectory.users. */
	protected static String user(String name, String cls) throws SQLException {
		// Unique per run, so repeated runs don't collide with the username column; the same string
		// is also stored as the email.
		String username = name + "-" + RUN + "@bank.example";
		sql("INSERT INTO clouddirectory.users (username, firstname, lastname, email, class, org_unit) "
				+ "VALUES (?, ?, 'Test', ?, ?, 'Zurich')", username, name, username, cls);
		return username;
	}

	/** The spooled mails whose sendmail arguments name the address, oldest first. */
	protected static List<String> mailsTo(String address) throws IOException {
		List<String> ret = new ArrayList<String>();
		// Only .eml files count. A missing or unreadable spool directory gives null, and so an
		// empty list.
		File[] files = SPOOL.listFiles((dir, name) -> name.endsWith(".eml"));
		if (files == null)
			return ret;
		// Sorted by file name, which is what "oldest first" rests on.
		Arrays.sort(files);
		for (File f : files) {
			String mail = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// Only the first line, which holds the sendmail arguments, is searched, and as a plain
			// substring.
			if (mail.substring(0, mail.indexOf('\n')).contains(address))
				ret.add(mail);
		}
		return ret;
	}

	/** Waits up to 60 s for the count-th mail to the address, for mail sent in the background. */
	protected static String awaitMail(String address, int count) throws Exception {
		// 600 polls of 100 ms, 60 s; count is 1-based, so count 2 returns the second matching
		// mail.
		for (int i = 0; i < 600; i++) {
			List<String> mails = mailsTo(address);
			if (mails.size() >= count)
				return mails.get(count - 1);
			Thread.sleep(100);
		}
		throw new AssertionError("no mail #" + count + " to " + address);
	}

	/** Runs a script of src/test/resources/milter with miltertest; fails unless it passes. */
	protected static void miltertest(String script, String... defines) throws Exception {
		// Every define is passed as its own "-D name=value" pair after the port, then -s names the
		// script.
		List<String> cmd = new ArrayList<String>(Arrays.asList("miltertest", "-D", "port=" + CONF.getProperty("milter-port")));
		for (String define : defines) {
			cmd.add("-D");
			cmd.add(define);
		}
		cmd.add("-s");
		cmd.add("src/test/resources/milter/" + script);
		// stderr is merged into stdout, so a failure message shows all of the tool's output.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads all output before waitFor, so a full pipe cannot stall the tool.
		p.getInputStream().transferTo(out);
		// Exit status 0 is required.
		assertEquals(script + ": " + out, 0, p.waitFor());
	}

	/** The text that pdflatex wrote into the PDF's content streams, with no spaces. */
	protected static String pdfText(byte[] pdf) throws Exception {
		// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets and getBytes
		// restores the bytes exactly.
		String raw = new String(pdf, StandardCharsets.ISO_8859_1);
		StringBuilder text = new StringBuilder();
		// at + 7 skips "stream\n", and the next search starts at end + 9, just past "endstream".
		// continue still runs this update, so the scan moves on.
		for (int at = raw.indexOf("stream\n"), end; at >= 0; at = raw.indexOf("stream\n", end + 9)) {
			end = raw.indexOf("endstream", at);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				new InflaterInputStream(new ByteArrayInputStream(
						raw.substring(at + 7, end).getBytes(StandardCharsets.ISO_8859_1))).transferTo(out);
			} catch (IOException e) {
				continue; // not a deflated stream
			}
			// Matches PDF string literals in parentheses, allowing backslash escapes inside. The
			// matched pieces are appended with nothing between them, so the spaces between words
			// are lost.
			Matcher m = Pattern.compile("\\((([^()\\\\]|\\\\.)*)\\)").matcher(out.toString(StandardCharsets.ISO_8859_1));
			while (m.find())
				text.append(m.group(1));
		}
		return text.toString();
	}
}
