/*
 * Exercises the prospect service over HTTP against the server that ServerHarness starts. Each test
 * creates a prospect with PUT /cs-prospects/new and then addresses it by the returned username, or
 * by its confirmkey read from creditsuisse.prospect_users. The server does state changes, mails
 * and provisioning in the background, so the tests poll for them. They poll the state column
 * through await, the sendmail spool through awaitMail, and the file named by PROVISION_LOG through
 * awaitProvisioned, each with a bounded number of 100 ms sleeps. The journal endpoints are read,
 * written and deleted directly as lines of the form id;field;JSON.
 */
package biz.evvimex.clouddirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ProspectsTest extends ServerHarness {

	/**
	 * Read from the environment when the class loads; if PROVISION_LOG is unset, new File(null)
	 * throws NullPointerException and the class cannot load.
	 */
	private static final File PROVISION_LOG = new File(System.getenv("PROVISION_LOG"));

	/** Creates a prospect through the service; returns its username. */
	private static String create(String rm, String email, String extra) throws Exception {
		// extra is appended as-is, so it must be empty or start with '&' and be form-encoded.
		Reply reply = http("PUT", "/cs-prospects/new", "rm_username=" + rm + "&firstname=Paula&lastname=Prospect&email="
				+ email + "&city=Basel" + extra);
		// The service answers 201 with the new username as the whole body.
		assertEquals(201, reply.status);
		return reply.body;
	}

	private static String state(String p) throws Exception {
		return value("SELECT state FROM creditsuisse.prospect_users WHERE username = ?", p);
	}

	/**
	 * Up to 100 polls of 100 ms, 10 s. It returns whatever state is current at the end, so callers
	 * assert on the result instead of relying on a timeout error.
	 */
	private static String await(String p, String state) throws Exception {
		for (int i = 0; i < 100 && !state.equals(state(p)); i++)
			Thread.sleep(100);
		return state(p);
	}

	private static List<String> provisioned() throws Exception {
		// A log not yet written counts as empty instead of failing.
		return PROVISION_LOG.exists() ? Files.readAllLines(PROVISION_LOG.toPath()) : List.of();
	}

	/**
	 * Lines must match exactly: either the tab-separated username, firstname, lastname, password
	 * and locale written on confirmation, or the bare username seen after acceptance and expiry.
	 */
	private static void awaitProvisioned(String line) throws Exception {
		for (int i = 0; i < 100 && !provisioned().contains(line); i++)
			Thread.sleep(100);
		// The assertion message shows the whole log when the line never appears.
		assertTrue(provisioned().toString(), provisioned().contains(line));
	}

	@Test
	public void createdProspectIsInvited() throws Exception {
		String rm = user("prrm", "RM"), email = "paula-" + RUN + "@home.example";
		String p = create(rm, email, "");
		// Usernames are generated as "pr", digits and @bank.example, not taken from the form.
		assertTrue(p, p.matches("pr[0-9]+@bank\\.example"));
		// The first mail to the prospect's address must carry this prospect's confirmkey as a
		// query parameter.
		assertTrue(awaitMail(email, 1).contains("?confirmkey=" + value(
				"SELECT confirmkey FROM creditsuisse.prospect_users WHERE username = ?", p)));
		assertEquals("unconfirmed", await(p, "unconfirmed"));
		assertEquals(rm, value("SELECT rm_username FROM creditsuisse.rm_prospect WHERE prospect_username = ?", p));
		String journal = get("/cs-prospects-journal/" + p);
		// Two records, the invite record first, each prefixed by a numeric id and a non-empty
		// second field; (?s) lets .* run across the newline.
		assertTrue(journal, journal.matches("(?s)[0-9]+;[^;]+;\\{ \"action\": \"invite\" \\}\n[0-9]+;[^;]+;\\{.*\"action\":\"new\".*"));

		// A count taken before the bad request, so the assertion below proves no row was added.
		String count = value("SELECT count(*) FROM creditsuisse.prospect_users");
		// No email or city, so the create fails with 500.
		assertEquals(500, http("PUT", "/cs-prospects/new", "rm_username=" + rm + "&firstname=A&lastname=B").status);
		assertEquals(count, value("SELECT count(*) FROM creditsuisse.prospect_users"));
	}

	@Test
	public void prospectIsReadByUsernameAndConfirmKey() throws Exception {
		String p = create(user("readrm", "RM"), "read-" + RUN + "@home.example", "&description=a+b%26c&expiry=2030-01-31");
		String body = get("/cs-prospects/" + p);
		// The form sent a+b%26c, which decodes to "a b&c". The reply shows it form-encoded again,
		// and the username in the same way ('@' as %40).
		assertTrue(body, body.contains("description:a+b%26c\n") && body.contains("expiry:2030-01-31\n")
				&& body.contains("username:" + URLEncoder.encode(p, "UTF-8") + "\n"));
		String key = value("SELECT confirmkey FROM creditsuisse.prospect_users WHERE username = ?", p);
		assertTrue(get("/cs-prospects-confirmkey/" + key).contains("firstname:Paula\n"));
		assertEquals(404, http("GET", "/cs-prospects/nobody-" + RUN, null).status);
	}

	@Test
	public void prospectGoesThroughItsStates() throws Exception {
		String rm = user("staterm", "RM");
		String email = "states-" + RUN + "@home.example";
		String p = create(rm, email, "");
		await(p, "unconfirmed");
		// Posting state=new again on an unconfirmed prospect sends a second invitation and ends in
		// unconfirmed once more.
		assertEquals(200, http("POST", "/cs-prospects/" + p, "state=new").status);
		awaitMail(email, 2);
		assertEquals("unconfirmed", await(p, "unconfirmed"));

		// approval is refused with 403 while the prospect is unconfirmed, and the state stays
		// unchanged.
		assertEquals(403, http("POST", "/cs-prospects/" + p, "state=approval").status);
		assertEquals("unconfirmed", state(p));
		String key = value("SELECT confirmkey FROM creditsuisse.prospect_users WHERE username = ?", p);
		// Confirmation goes through the confirmkey URL, with the initial password and locale as
		// form fields.
		assertEquals(200, http("POST", "/cs-prospects-confirmkey/" + key, "state=confirmed&initpass=Secret1&locale=de").status);
		awaitProvisioned(p + "\tPaula\tProspect\tSecret1\tde");
		// The initial password reaches the provisioning line but must not be written to the
		// journal.
		assertFalse(get("/cs-prospects-journal/" + p).contains("Secret1"));
		assertEquals("active", await(p, "active"));
		assertTrue(awaitMail(rm, 1).contains("Subject: Prospect confirmed"));
		// Once active, the prospect is served by /userattr with class PB-PR.
		assertTrue(get("/userattr/" + p).contains("user.class:PB-PR\n"));

		assertEquals(200, http("POST", "/cs-prospects/" + p, "state=approval").status);
		assertEquals(200, http("POST", "/cs-prospects/" + p, "state=accepted").status);
		// After acceptance the log gets a line holding only the username.
		awaitProvisioned(p);
		assertEquals("accepted", state(p));
		// From accepted, going back to active gets 403, and DELETE is refused as well.
		assertEquals(403, http("POST", "/cs-prospects/" + p, "state=active").status);
		assertEquals(404, http("POST", "/cs-prospects/nobody-" + RUN, "state=active").status);
		assertEquals(403, http("DELETE", "/cs-prospects/" + p, null).status);
		assertEquals("accepted", state(p));
		// The disabled record is written in the background, so the journal is polled for up to 10
		// s.
		for (int i = 0; i < 100 && !get("/cs-prospects-journal/" + p).contains("\"disabled\""); i++)
			Thread.sleep(100);
		assertTrue(get("/cs-prospects-journal/" + p).contains("{ \"action\": \"disabled\" }"));
	}

	@Test
	public void failedProvisioningKeepsTheStateAndMailsTheAdmin() throws Exception {
		String p = create(user("failrm", "RM"), "fail-" + RUN + "@home.example", "");
		await(p, "unconfirmed");
		// Counts the admin's mails first so that the wait below needs one more than exist now.
		int adminMails = mailsTo(CONF.getProperty("admin-email")).size();
		// The provisioning command is set to false for this test only and restored in the finally
		// block.
		SiteConfig.mainconf.setProperty("cs-prospect-create-cmd", "false");
		try {
			assertEquals(200, http("POST", "/cs-prospects/" + p, "state=confirmed&initpass=x&locale=en").status);
			assertTrue(awaitMail(CONF.getProperty("admin-email"), adminMails + 1).contains("provisioning failed"));
		} finally {
			SiteConfig.mainconf.setProperty("cs-prospect-create-cmd", CONF.getProperty("cs-prospect-create-cmd"));
		}
		// The prospect stays confirmed instead of moving on to active.
		assertEquals("confirmed", state(p));
	}

	@Test
	public void journalRecordsAreAddedAndRemoved() throws Exception {
		String p = "journal-" + RUN;
		// The record travels URL-encoded in the path, with no form body.
		assertEquals(200, http("PUT", "/cs-prospects-journal/" + p + "/"
				+ URLEncoder.encode("{ \"action\": \"test\" }", "UTF-8"), null).status);
		String line = get("/cs-prospects-journal/" + p);
		assertTrue(line, line.endsWith(";{ \"action\": \"test\" }\n"));
		// The line's first field is the record id that the DELETE path takes.
		assertEquals(200, http("DELETE", "/cs-prospects-journal/" + p + "/" + line.split(";")[0], null).status);
		// An empty journal is served as a single newline.
		assertEquals("\n", get("/cs-prospects-journal/" + p));
	}

	@Test
	public void expiredProspectsAreListedAndClosed() throws Exception {
		// One prospect with an expiry in the past and one in the future.
		String p = create(user("exprm", "RM"), "exp-" + RUN + "@home.example", "&expiry=2020-01-01");
		String q = create(user("exprm2", "RM"), "exp2-" + RUN + "@home.example", "&expiry=2099-01-01");
		await(p, "unconfirmed");
		// Each GET lists the expired usernames one per line and moves them to the expired state.
		String expired = get("/cs-prospects-expire/");
		assertTrue(expired, expired.contains(p + "\n"));
		assertFalse(expired, expired.contains(q));
		assertEquals("expired", state(p));
		awaitProvisioned(p);
		// A prospect already expired is not listed again.
		assertFalse(get("/cs-prospects-expire/").contains(p));
		assertEquals(403, http("POST", "/cs-prospects/" + p, "state=confirmed").status);
	}

	@Test
	public void journalIsRenderedAsPdf() throws Exception {
		String rm = user("docrm", "RM");
		String p = create(rm, "doc-" + RUN + "@home.example", "");
		// %C3%9F is ß in UTF-8, so the lastname becomes Strauß.
		assertEquals(200, http("POST", "/cs-prospects/" + p, "lastname=Strau%C3%9F").status);
		String mail = "{ \"action\": \"mail\", \"direction\": \"rm2pr\", \"msgid\": \"<m" + RUN + "@x>\", "
				+ "\"subject\": \"Quarterly report 4711\", \"peers\": [ \"" + rm + "\" ], \"attachements\": [ \"q3.pdf\" ] }";
		String note = "{ \"action\": \"msg-comment\", \"msgid\": \"<m" + RUN + "@x>\", \"comment\": \"Called back\" }";
		for (String rec : new String[] { mail, note })
			assertEquals(200, http("PUT", "/cs-prospects-journal/" + p + "/" + URLEncoder.encode(rec, "UTF-8"), null).status);

		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + CONF.getProperty("http-port")
				+ "/clouddirectory/cs-prospects-documents/journal-" + p + ".pdf").openConnection();
		assertEquals(200, conn.getResponseCode());
		assertEquals("application/pdf", conn.getContentType());
		String text = pdfText(conn.getInputStream().readAllBytes());
		// pdfText drops spaces, so the subject is looked for as Quarterlyreport4711; "sent" is
		// expected for a record with direction rm2pr.
		assertTrue(text, text.contains("sent") && text.contains("Quarterlyreport4711") && text.contains("q3.pdf")
				&& text.contains("Calledback"));
		// The LaTeX source left in the docroot writes ß as {\ss}.
		assertTrue(Files.readString(new File(CONF.getProperty("cs-prospect-docroot"), "journal-" + p + ".tex").toPath()).contains("Strau{\\ss}"));

		// A slash encoded as %2F in the document name gets 404.
		assertEquals(404, http("GET", "/cs-prospects-documents/journal-a%2Fb.pdf", null).status);
		File doc = new File(CONF.getProperty("cs-prospect-docroot"), "plain-" + RUN + ".txt");
		Files.write(doc.toPath(), "plain".getBytes(StandardCharsets.UTF_8));
		// A file that is not a journal PDF is served with its content unchanged.
		assertEquals("plain", get("/cs-prospects-documents/" + doc.getName()));
	}
}
