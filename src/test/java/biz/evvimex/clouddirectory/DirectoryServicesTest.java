/*
 * Integration tests that send HTTP requests to the server that ServerHarness runs. Each test
 * inserts its rows with sql, calls one endpoint through get or http, and checks the reply text or
 * reads the stored result back with value. Usernames and keys include RUN. The tests cover
 * attributes, the access map, contact lists, assistants, deputies, login stamps, one-time
 * passwords sent by mail and token checks.
 */
package biz.evvimex.clouddirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class DirectoryServicesTest extends ServerHarness {

	@Test
	public void userAttributesAreReadAndWritable() throws Exception {
		String u = user("ua", "RM");
		sql("UPDATE clouddirectory.users SET cs_email = ?, zimbra_settings_spam = true, zimbra_settings_notifications = false WHERE username = ?", "ua@cs.example", u);

		String body = get("/userattr/" + u);
		// The reply is one "key:value" line per attribute; the checks include the trailing newline
		// so that a longer value cannot match.
		assertTrue(body, body.contains("user.login:" + u + "\n"));
		assertTrue(body, body.contains("user.class:RM\n"));
		// Boolean columns come back as YES or NO.
		assertTrue(body, body.contains("zimbra.feature.settings.spam:YES\n"));
		assertTrue(body, body.contains("zimbra.feature.settings.notification:NO\n"));
		assertFalse(body, body.contains("zimbra.feature.settings.reply-to:"));
		assertTrue(body, body.contains("licenseValidDaysLeft:0\n"));
		assertEquals(404, http("GET", "/userattr/nobody-" + RUN, null).status);

		// auth.otp is writable and lands in the auth_otp column, while user.class is refused with
		// 403 and the class stays RM.
		assertEquals(200, http("POST", "/userattr/" + u, "auth.otp=123").status);
		assertEquals("123", value("SELECT auth_otp FROM clouddirectory.users WHERE username = ?", u));
		assertEquals(403, http("POST", "/userattr/" + u, "user.class=EAM").status);
		assertEquals("RM", value("SELECT class FROM clouddirectory.users WHERE username = ?", u));
	}

	@Test
	public void accessdbChecksTheAccessMap() throws Exception {
		String a = user("acc-a", "RM"), b = user("acc-b", "PB-CU");
		sql("INSERT INTO clouddirectory.accessmap (sender, receiver) VALUES (?, ?)", a, b);
		assertEquals("YES\n", get("/accessdb/" + a + "/" + b));
		assertEquals("NO\n", get("/accessdb/" + b + "/" + a));
		// The configured unrestricted sender gets YES toward a receiver without an access map row
		// for that pair.
		assertEquals("YES\n", get("/accessdb/" + CONF.getProperty("unrestricted-senders") + "/" + a));
		// One segment fails the pair handler's two-segment rule, so the reply is 404.
		assertEquals(404, http("GET", "/accessdb/" + a, null).status);
	}

	@Test
	public void addressBookListsTheSendersReceivers() throws Exception {
		String a = user("ab", "RM");
		sql("INSERT INTO clouddirectory.accessmap VALUES (?, 'ann@x', 'Ann', 'Smith', 'Zurich', 'RM', 'Team')", a);
		// The same row is listed under both paths as "Last, First <mail>;" followed by the other
		// columns joined by ';'.
		assertEquals("Smith, Ann <ann@x>;Zurich;RM;Team\n", get("/addrbook/" + a));
		assertEquals("Smith, Ann <ann@x>;Zurich;RM;Team\n", get("/contacts-mail/" + a));
	}

	@Test
	public void contactsSharingListsEachReceiverOnce() throws Exception {
		String a = user("share", "RM");
		sql("INSERT INTO clouddirectory.accessmap_sharing VALUES (?, 'ann@x', 'Ann', 'Smith', 'Zurich', 'RM', 'F1'), "
				+ "(?, 'ann@x', 'Ann', 'Smith', 'Zurich', 'RM', 'F2')", a, a);
		String body = get("/contacts-sharing/" + a);
		// The two rows differ only in their last column, and the reply has exactly one line; which
		// of the two it is is not fixed, so the pattern accepts F1 or F2.
		assertTrue(body, body.matches("Smith, Ann <ann@x>;Zurich;RM;F[12]\n"));
	}

	@Test
	public void assistantsAreAddedListedAndRemoved() throws Exception {
		String rm = user("boss", "RM"), as = user("helper", "RM");
		// PUT adds the pair and DELETE removes it; an empty list still comes back as a single
		// newline.
		assertEquals(200, http("PUT", "/cs-assistants/" + rm + "/" + as, null).status);
		assertEquals("helper Test <" + as + ">\n", get("/cs-assistants/" + rm));
		assertEquals(200, http("DELETE", "/cs-assistants/" + rm + "/" + as, null).status);
		assertEquals("\n", get("/cs-assistants/" + rm));
	}

	@Test
	public void bankListsAreFormattedByTheirLookups() throws Exception {
		String u = "lists-" + RUN;
		sql("INSERT INTO creditsuisse.employee_collegues VALUES (?, 'ann@x', 'Ann', 'Smith')", u);
		sql("INSERT INTO creditsuisse.eam_customer VALUES (?, 'eam@x', 'Eve', 'Asset')", u);
		sql("INSERT INTO creditsuisse.rm_prospect VALUES (?, 'pr@x', '2026-01-02 10:00')", u);
		sql("INSERT INTO creditsuisse.users_no_rsa VALUES (?, 'No', 'Token')", u);
		assertEquals("Ann Smith <ann@x>\n", get("/cs-collegues/" + u));
		assertEquals("Eve Asset\n", get("/cs-customer-eam/" + u));
		// The time column comes back with seconds appended.
		assertEquals("pr@x;2026-01-02 10:00:00\n", get("/cs-prospects-rm/" + u));
		// The id segment here is "x", yet the reply holds the row inserted for u.
		assertTrue(get("/cs-users-norsa/x").contains("No;Token;<" + u + ">\n"));
	}

	@Test
	public void assistantSearchStaysInTheInstitution() throws Exception {
		String p = RUN.toUpperCase();
		// Three units of type 1 and one of type 7; the letter and number in each ident tie the
		// staff below to their unit.
		sql("INSERT INTO creditsuisse.org_unit (type_id, ident) VALUES (1, ?), (1, ?), (1, ?), (7, ?)",
				"Q" + p + "1", "Q" + p + "2", "R" + p + "1", "X" + p);
		String[][] staff = { { "rm", "Q" + p + "1", "f" }, { "in", "Q" + p + "2", "f" }, { "out", "R" + p + "1", "f" },
				{ "all", "X" + p, "f" }, { "gone", "Q" + p + "2", "t" } };
		// Each tuple gives the name, the unit ident and the last boolean column; the username is
		// name plus RUN, and the ident is name plus the upper-case RUN.
		for (String[] e : staff)
			sql("INSERT INTO creditsuisse.employee VALUES (?, ?, ?, ?, (SELECT id FROM creditsuisse.org_unit WHERE ident = ?), ?::boolean)",
					e[0] + RUN, e[0], "Zz" + RUN, e[0] + p, e[1], e[2]);

		String found = get("/cs-assistants-search/rm" + p + "@bank/Zz" + RUN + "/0/10");
		// Searching from rm finds the staff in Q…2 and in the type-7 unit, but not the one in R…1
		// or the one whose flag is true.
		assertTrue(found, found.contains("<in" + RUN + ">") && found.contains("<all" + RUN + ">"));
		assertTrue(found, !found.contains("<out" + RUN + ">") && !found.contains("<gone" + RUN + ">"));
		// The searcher's ident is accepted with or without "@bank"; the last two segments "1/1"
		// give exactly one line, while only three segments give 404.
		assertEquals(1, get("/cs-assistants-search/rm" + p + "/Zz" + RUN + "/1/1").split("\n").length);
		assertEquals(404, http("GET", "/cs-assistants-search/rm" + p + "/Zz/0", null).status);
	}

	@Test
	public void deputyMayNotBeAnAssistant() throws Exception {
		String rm = user("dep", "RM"), as = user("depas", "RM");
		sql("INSERT INTO creditsuisse.employee_deputies VALUES (?, NULL, 'D1', true)", rm);
		sql("INSERT INTO clouddirectory.assistants (username, assistant_username) VALUES (?, ?)", rm, as);

		// A deputy that is not one of the user's assistants is accepted; the user's assistant is
		// refused with 403, and so is a write of deputy_ident, which keeps D1.
		assertEquals(200, http("POST", "/cs-deputies/" + rm, "deputy_username=other").status);
		assertEquals(403, http("POST", "/cs-deputies/" + rm, "deputy_username=" + as).status);
		assertEquals(403, http("POST", "/cs-deputies/" + rm, "deputy_ident=D2").status);
		String body = get("/cs-deputies/" + rm);
		assertTrue(body, body.contains("deputy_username:other\n") && body.contains("deputy_ident:D1\n")
				&& body.contains("deputy_valid:YES\n"));
	}

	@Test
	public void lastLoginIsStamped() throws Exception {
		String u = "login-" + RUN;
		// Unknown until the first stamp; a second stamp must not add a row, so the count stays 1.
		assertEquals(404, http("GET", "/cs-last-login/" + u, null).status);
		assertEquals(200, http("POST", "/cs-last-login/" + u, "stamp=1").status);
		String first = get("/cs-last-login/" + u);
		assertTrue(first, first.contains("last_login_time:"));
		assertEquals(200, http("POST", "/cs-last-login/" + u, "stamp=1").status);
		assertEquals("1", value("SELECT count(*) FROM creditsuisse.last_login_stamp WHERE username = ?", u));
	}

	@Test
	public void otpIsSentByMailAndChecked() throws Exception {
		String u = user("otp", "RM"), nophone = user("otpnophone", "RM");
		sql("UPDATE clouddirectory.users SET mobilephone = ? WHERE username = ?", "+4179" + RUN, u);

		// The send reply is the eight-digit code itself; the mail is addressed to the phone number
		// and the code joined by '+'.
		String otp = get("/otp-send/" + u).trim();
		assertTrue(otp, otp.matches("[0-9]{8}"));
		String mail = awaitMail("+4179" + RUN, 1);
		assertTrue(mail, mail.contains("To: +4179" + RUN + "+" + otp + "@smsbot.localhost\n"));

		// Only the exact code passes; a prefixed copy gives NO.
		assertEquals("YES\n", get("/otp-check/" + u + "/" + otp));
		assertEquals("NO\n", get("/otp-check/" + u + "/x" + otp));

		// A user without a phone still gets a code, and that second send leaves the first user's
		// stored code unchanged.
		assertTrue(get("/otp-send/" + nophone).trim().matches("[0-9]{8}"));
		assertEquals(otp, value("SELECT auth_otp FROM clouddirectory.users WHERE username = ?", u));
	}

	@Test
	public void tokenAuthAsksPam() throws Exception {
		String u = user("token", "RM");
		sql("UPDATE clouddirectory.users SET auth_token_service = 'rsa', auth_token_user_id = ? WHERE username = ?", "id" + RUN, u);
		// Writes a "service:id:code" line to the file named by PAM_TOKEN_FILE; the test expects
		// that code to be accepted and any other refused.
		Files.write(Paths.get(System.getenv("PAM_TOKEN_FILE")), ("rsa:id" + RUN + ":424242\n").getBytes(StandardCharsets.UTF_8));

		assertEquals("YES\n", get("/tokenauth/" + u + "/424242"));
		assertEquals("NO\n", get("/tokenauth/" + u + "/111111"));
		// An unknown user gives 500 rather than NO.
		assertEquals(500, http("GET", "/tokenauth/nobody-" + RUN + "/424242", null).status);
	}
}
