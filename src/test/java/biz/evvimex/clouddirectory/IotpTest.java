/*
 * Exercises the sheet endpoints: create, status, activate, check and invalidate. Replies are
 * compared with the rows in iotp_status and iotp_tokens, which the status and token helpers read,
 * and with the mails captured for each user. activatedSheet brings a user to an active sheet and
 * is used by three of the tests.
 */
package biz.evvimex.clouddirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.junit.Test;

public class IotpTest extends ServerHarness {

	private static String status(String user, String column) throws Exception {
		return value("SELECT " + column + " FROM clouddirectory.iotp_status WHERE username = ?", user);
	}

	private static String token(String sheet, String box) throws Exception {
		// The sheet id is passed as text and cast in SQL.
		return value("SELECT token FROM clouddirectory.iotp_tokens WHERE sheet_id = ?::integer AND box = ?", sheet, box);
	}

	@Test
	public void sheetIsCreatedAndMailedAsPdf() throws Exception {
		String u = user("sheet", "PB-CU");
		assertEquals("OK\n", get("/iotp-sheet-create/" + u));
		assertEquals("FAIL\n", get("/iotp-sheet-create/nobody-" + RUN));
		Thread.sleep(1000);
		// After a second, an unknown user must have left no .tex file in the document root.
		assertFalse(new File(CONF.getProperty("iotp.docroot"), "iotp-nobody-" + RUN + ".tex").exists());

		String mail = awaitMail(u, 1);
		assertTrue(mail, mail.contains("Bcc: " + CONF.getProperty("admin-email")));
		// The text after the first line of the captured mail is parsed as the MIME message.
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(mail.substring(mail.indexOf('\n') + 1).getBytes(StandardCharsets.UTF_8)));
		// The first part is HTML in quoted-printable and must contain the Activate button; the
		// second part is the PDF.
		byte[] html = ((MimeBodyPart) ((Multipart) msg.getContent()).getBodyPart(0)).getRawInputStream().readAllBytes();
		assertTrue(new String(QuotedPrintableCodec.decodeQuotedPrintable(html), StandardCharsets.UTF_8).contains("value='Activate'"));
		Part pdf = ((Multipart) msg.getContent()).getBodyPart(1);
		assertTrue(pdf.getContentType(), pdf.getContentType().startsWith("application/pdf"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		pdf.getInputStream().transferTo(bytes);
		String text = pdfText(bytes.toByteArray());
		String sheet = status(u, "next_sheet_id");
		assertTrue(text, text.contains("iOTPsheet" + sheet));
		// Rows A to J and columns A to C make 30 boxes, each printed as its label followed by its
		// token, e.g. "AB" + token.
		for (char row = 'A'; row <= 'J'; row++)
			for (char col = 'A'; col <= 'C'; col++)
				assertTrue(text.contains("" + row + col + token(sheet, "" + row + col)));
	}

	@Test
	public void statusEnablesWithAnInitialSheet() throws Exception {
		String u = user("status", "PB-CU");
		String body = get("/iotp-status/" + u);
		assertTrue(body, body.contains("iotp.enabled:NO\n") && body.contains("iotp.active:NO\n"));

		assertEquals(200, http("POST", "/iotp-status/" + u, "iotp.enabled=YES").status);
		awaitMail(u, 1);
		body = get("/iotp-status/" + u);
		// Enabling sends one sheet mail, and the next sheet has all 30 tokens left.
		assertTrue(body, body.contains("iotp.enabled:YES\n") && body.contains("iotp.next.left:30\n"));

		assertEquals(200, http("POST", "/iotp-status/" + u, "iotp.enabled=NO").status);
		assertEquals("f", status(u, "iotp_enabled"));
		// An unknown value and a write of iotp.active are both refused; after half a second there
		// is still one mail, so disabling and refused writes send none.
		assertEquals(403, http("POST", "/iotp-status/" + u, "iotp.enabled=maybe").status);
		assertEquals(403, http("POST", "/iotp-status/" + u, "iotp.active=YES").status);
		Thread.sleep(500);
		assertEquals(1, mailsTo(u).size());
	}

	/** A user with an activated sheet; returns the sheet id. */
	private static String activatedSheet(String u) throws Exception {
		assertEquals(200, http("POST", "/iotp-status/" + u, "iotp.enabled=YES").status);
		String sheet = status(u, "next_sheet_id");
		String box = status(u, "next_token_id");
		// Any box other than the one asked for yields a wrong token.
		String wrong = token(sheet, box.equals("AA") ? "AB" : "AA");
		assertEquals("NO\n", get("/iotp-sheet-activate/" + u + "/" + sheet + "/" + wrong));
		assertEquals("YES\n", get("/iotp-sheet-activate/" + u + "/" + sheet + "/" + token(sheet, box)));
		assertEquals(sheet, status(u, "current_sheet_id"));
		assertEquals("t", status(u, "iotp_active"));
		return sheet;
	}

	@Test
	public void sheetIsActivatedWithTheAskedToken() throws Exception {
		String u = user("activate", "PB-CU");
		String sheet = activatedSheet(u);
		// The activation spent one token, leaving 29 of 30.
		assertEquals("29", status(u, "current_left"));
		// Once the sheet is active, activating again with box AA gives NO.
		assertEquals("NO\n", get("/iotp-sheet-activate/" + u + "/" + sheet + "/" + token(sheet, "AA")));
	}

	@Test
	public void checksRenewAndExhaustTheSheet() throws Exception {
		String rm = user("iotprm", "RM");
		String u = "pr" + RUN + "@bank.example";
		sql("INSERT INTO creditsuisse.prospect_users (id, username, rm_username, state) VALUES (?, ?, ?, 'confirmed')",
				(int) (System.currentTimeMillis() % 1000000000), u, rm);
		// The prospect is inserted as confirmed, then set to active.
		sql("UPDATE creditsuisse.prospect_users SET state = 'active' WHERE username = ?", u);
		String sheet = activatedSheet(u);
		awaitMail(u, 1);

		// The wrong token is chosen so that it never equals the current one.
		String wrong = token(sheet, status(u, "current_token_id")).equals("000000") ? "000001" : "000000";
		assertEquals("NO\n", get("/iotp-check/" + u + "/" + sheet + "/" + wrong));
		int threshold = Integer.parseInt(CONF.getProperty("iotp.regenerate.threshold"));
		for (int left = 29; left > 0; left--) {
			assertEquals("YES\n", get("/iotp-check/" + u + "/" + sheet + "/" + token(sheet, status(u, "current_token_id"))));
			// With threshold 10, the new-sheet mail arrives after the check made while 10 tokens
			// remain.
			if (left - 1 == threshold - 1)
				assertTrue(awaitMail(u, 2).contains("New iOTP sheet"));
		}
		// The last token disables the user; the user gets a third mail and the RM their first.
		assertEquals("f", status(u, "iotp_enabled"));
		assertTrue(awaitMail(u, 3).contains("Subject: Your iOTP sheet is used up"));
		assertTrue(awaitMail(rm, 1).contains("Subject: iOTP sheet of " + u + " is used up"));
	}

	@Test
	public void invalidateUsesUpTheSheet() throws Exception {
		String u = user("invalidate", "PB-CU");
		activatedSheet(u);
		// Invalidating drops the remaining count to 0 and disables the user.
		assertEquals("OK\n", get("/iotp-sheet-invalidate/" + u));
		assertEquals("0", status(u, "current_left"));
		assertEquals("f", status(u, "iotp_enabled"));
	}
}
