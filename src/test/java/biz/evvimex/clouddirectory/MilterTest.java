/*
 * Drives the running server's mail filter through the external miltertest tool, one call per
 * message. Each call passes the sender, recipients, headers, body file and expected answers as
 * defines to mail.lua. Each test first inserts its users and accessmap rows through the harness,
 * so the filter's checks find them in the database. Headers travel as one define joined with '|',
 * and bodies are written to files under target/ first. Tests that change a server setting set it
 * on SiteConfig.mainconf and restore the configured value from CONF in a finally block, so later
 * tests see the file's value again.
 */
package biz.evvimex.clouddirectory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Each rule of the mail filter, tried with miltertest (src/test/resources/milter/mail.lua). */
public class MilterTest extends ServerHarness {

	/** A MIME body with one attachment of this name, after a text of the given size. */
	private static String body(String attachment, int size) throws Exception {
		// The file name carries the attachment name and the size, so each variant gets its own
		// file and a rerun overwrites it.
		File f = new File("target/body-" + attachment + "-" + size + ".txt");
		// The text part repeats the 7-byte "hello\r\n" size / 7 times: size 7 gives one line, and
		// 200000 gives 28571 lines, 199997 bytes. The boundary b1 must match the Content-Type
		// header that the caller adds.
		Files.write(f.toPath(), ("--b1\r\nContent-Type: text/plain\r\n\r\n" + "hello\r\n".repeat(size / 7) + "--b1\r\n"
				+ "Content-Type: application/octet-stream;\r\n name=\"" + attachment + "\"\r\n\r\nxx\r\n--b1--\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		// Returned as a define, so miltertest reads the body from this file instead of from its
		// command line.
		return "bodyfile=" + f.getPath();
	}

	/**
	 * Each receiver gets its own accessmap row with the same sender.
	 */
	private static void allow(String sender, String... receivers) throws Exception {
		for (String receiver : receivers)
			sql("INSERT INTO clouddirectory.accessmap (sender, receiver) VALUES (?, ?)", sender, receiver);
	}

	private static String eml(String from, String to) {
		// RUN plus Math.random() keeps each Message-ID distinct across calls and runs; no Date
		// header is sent.
		return "headers=From: " + from + "|To: " + to + "|Subject: Test|Message-ID: <" + RUN + Math.random() + "@x>";
	}

	@Test
	public void emptySenderIsAcceptedWithoutChecks() throws Exception {
		// The envelope sender is empty and the recipient appears in no row that the tests insert.
		miltertest("mail.lua", "from=", "rcpts=anyone@nowhere.example", "expect=cca");
	}

	@Test
	public void recipientsAreChecked() throws Exception {
		String rm = user("mrm", "RM"), cu = user("mcu", "PB-CU");
		String eam1 = user("meam1", "EAM"), eam2 = user("meam2", "EAM");
		// Sets each EAM's org_unit to its own username, so the two differ from each other and from
		// the 'Zurich' that user() sets.
		sql("UPDATE clouddirectory.users SET org_unit = username WHERE username IN (?, ?)", eam1, eam2);
		// The ghost address gets an accessmap row from rm but no users row.
		allow(rm, cu, eam1, eam2, "ghost-" + RUN + "@bank.example");
		// The first entry of the comma-separated unrestricted-senders setting.
		String admin = CONF.getProperty("unrestricted-senders").split(",")[0];
		// ON CONFLICT DO NOTHING keeps the insert from failing when that user already exists, as
		// on a second run.
		sql("INSERT INTO clouddirectory.users (username, class) VALUES (?, 'RM') ON CONFLICT DO NOTHING", admin);

		// cu has no accessmap row naming the monitoring address.
		miltertest("mail.lua", "from=" + cu, "rcpts=monitoring@mailhost.example", "expect=cca");
		miltertest("mail.lua", "from=" + admin, "rcpts=anyone@nowhere.example", "expect=cca");
		// Only rm to cu was allowed; the reverse direction has no row.
		miltertest("mail.lua", "from=" + cu, "rcpts=" + rm, "expect=ccr");
		miltertest("mail.lua", "from=" + rm, "rcpts=ghost-" + RUN + "@bank.example", "expect=ccr");
		// Three recipients in one transaction. eam1 and eam2 have the same accessmap rows and
		// differ only in org_unit, yet only the expected answer after eam2 differs.
		miltertest("mail.lua", "from=" + rm, "rcpts=" + cu + "," + eam1 + "," + eam2, "expect=ccccr");
	}

	@Test
	public void endOfMessageRules() throws Exception {
		String rm = user("eomrm", "RM"), cu = user("eomcu", "PB-CU");
		allow(rm, cu);
		// Headers with neither To nor Message-ID.
		miltertest("mail.lua", "from=" + rm, "rcpts=" + cu, "expect=cccr", "headers=From: " + rm + "|Subject: no To");
		String mime = "|Content-Type: multipart/mixed; boundary=b1";
		miltertest("mail.lua", "from=" + rm, "rcpts=" + cu, "expect=cccr", eml(rm, cu) + mime, body("tool.exe", 7));
		// a body in several packets of the MTA's largest size
		miltertest("mail.lua", "from=" + rm, "rcpts=" + cu, "expect=cccr", eml(rm, cu) + mime, body("tool.exe", 200000));
		// Differs from the tool.exe case only in the attachment name and the last expected letter.
		miltertest("mail.lua", "from=" + rm, "rcpts=" + cu, "expect=cccc", eml(rm, cu) + mime, body("offer.pdf", 7));
		// The attachment name is an RFC 2047 encoded word whose charset is not a defined one.
		miltertest("mail.lua", "from=" + rm, "rcpts=" + cu, "expect=cccr", eml(rm, cu) + mime, body("=?x-unknown?Q?offer.pdf?=", 7));
	}

	@Test
	public void ecuMailGoesToAnRmAndMayCopyTheEam() throws Exception {
		String ecu = user("ecu", "ECU"), rm = user("ecurm", "RM"), eam = user("ecueam", "EAM");
		allow(ecu, rm, eam);
		// Links the ECU to this EAM in the ECU-to-EAM table, beside the ordinary accessmap rows.
		sql("INSERT INTO creditsuisse.accessmap_ecu_to_eam VALUES (?, ?)", ecu, eam);

		// Straight to the EAM, with CCEAM: NO.
		miltertest("mail.lua", "from=" + ecu, "rcpts=" + eam, "expect=cccr", eml(ecu, eam) + "|CCEAM: NO");
		// To the RM with CCEAM: YES; the addrcpt define names the recipient that the filter is
		// expected to add at end of message.
		miltertest("mail.lua", "from=" + ecu, "rcpts=" + rm, "expect=cccc", eml(ecu, rm) + "|CCEAM: YES", "addrcpt=" + eam);
	}

	@Test
	public void prospectMailIsJournaled() throws Exception {
		String rm = user("jrm", "RM"), pr = user("jpr", "PB-PR"), cu = user("jcu", "PB-CU");
		allow(rm, pr, cu);
		// The Java literal "\\2" puts one backslash into the subject, which the journal must hold
		// JSON-escaped as two backslashes (the literal "\\\\2" below).
		miltertest("mail.lua", "from=" + rm, "rcpts=" + pr, "expect=cccc", "headers=From: " + rm + "|To: " + pr
				+ "|Subject: Offer 1\\2|Message-ID: <j" + RUN + "@x>|Content-Type: multipart/mixed; boundary=b1", body("offer.pdf", 7));
		// The filter's journal record is read back over HTTP.
		String journal = get("/cs-prospects-journal/" + pr);
		// "date" is null because the headers carry no Date, and attachements holds the name from
		// the body file.
		assertTrue(journal, journal.contains("{ \"action\": \"mail\", \"direction\": \"rm2pr\", \"msgid\": \"<j" + RUN
				+ "@x>\", \"subject\": \"Offer 1\\\\2\", \"date\": null, \"peers\": [ \"" + rm + "\" ], \"attachements\": [ \"offer.pdf\" ] }"));

		// a rejected mail to the prospect leaves nothing to the next mail on the connection
		miltertest("mail.lua", "from=" + rm, "rcpts=" + pr, "headers=Subject: no To", "rcpts2=" + cu,
				"headers2=From: " + rm + "|To: " + cu + "|Message-ID: <j2" + RUN + "@x>", "expect=cccrccc");
		// The second mail goes to cu on the same connection, after the rejected one to the
		// prospect; its Message-ID must not reach the prospect's journal.
		assertFalse(get("/cs-prospects-journal/" + pr).contains("<j2" + RUN + "@x>"));
	}

	@Test
	public void acceptedMailIsQueuedForElar() throws Exception {
		String rm = user("qrm", "RM"), cu = user("qcu", "PB-CU");
		allow(rm, cu);
		File archived = new File(CONF.getProperty("elar.archive"), "q" + RUN + "@x.eml");
		// Changed on the live server's configuration, not on CONF.
		SiteConfig.mainconf.setProperty("elar.keep.eml", "true");
		try {
			miltertest("mail.lua", "from=" + rm, "rcpts=" + cu, "expect=cccc", "headers=From: " + rm + "|To: " + cu
					+ "|Message-ID: <q" + RUN + "@x>|Content-Type: multipart/mixed; boundary=b1", body("offer.pdf", 7));
			// Polls up to 100 times 100 ms, 10 s; if the file never appears, the read below
			// throws.
			for (int i = 0; i < 100 && !archived.exists(); i++)
				Thread.sleep(100);
		} finally {
			SiteConfig.mainconf.setProperty("elar.keep.eml", CONF.getProperty("elar.keep.eml"));
		}
		String eml = new String(Files.readAllBytes(archived.toPath()), StandardCharsets.US_ASCII);
		// Headers come back in the order sent, separated by a bare \n, while the body keeps its
		// CRLF lines after a blank CRLF line.
		assertTrue(eml, eml.startsWith("From: " + rm + "\nTo: " + cu + "\nMessage-ID: <q" + RUN + "@x>\n"));
		assertTrue(eml, eml.contains("\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nhello\r\n"));

		// A Message-ID with "../" in it.
		miltertest("mail.lua", "from=" + rm, "rcpts=" + cu, "expect=cccr", "headers=From: " + rm + "|To: " + cu
				+ "|Message-ID: <../q" + RUN + "@x>");
		// Checks that no file landed in the parent of the milter queue directory.
		assertFalse(new File(CONF.getProperty("elar.milter.queue"), "../q" + RUN + "@x.eml").exists());
	}

	@Test
	public void lowMemoryAnswersTempfail() throws Exception {
		// With Integer.MAX_VALUE as the threshold, no free memory can reach it; the script gets no
		// sender, only the expectation.
		SiteConfig.mainconf.setProperty("elar.memory.threshold", Integer.toString(Integer.MAX_VALUE));
		try {
			miltertest("mail.lua", "expect=t");
		} finally {
			SiteConfig.mainconf.setProperty("elar.memory.threshold", CONF.getProperty("elar.memory.threshold"));
		}
	}
}
