/*
 * Checks that each EML placed in the store directory becomes exactly one XML record in the elar
 * table and then leaves the store. drop writes the file into the queue directory and moves it
 * atomically, so the threads only see complete files. record polls for the row and for the file's
 * removal, then asserts on both. The tests cover field mapping, attachments, the prospect case,
 * keeping the EML, broken input and mail passing through the filter.
 */
package biz.evvimex.clouddirectory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.junit.Test;

/** The ELAR threads that the server starts (elar.enable) archive each EML of the store. */
public class ElarTest extends ServerHarness {

	/** Drops the EML into the store as the mail filter does: written in the queue, then moved. */
	private static File drop(String name, String eml) throws Exception {
		File queued = new File(CONF.getProperty("elar.milter.queue"), name);
		// mkdir creates only the last directory and returns false if it already exists; the result
		// is ignored.
		queued.getParentFile().mkdir();
		Files.write(queued.toPath(), eml.getBytes(StandardCharsets.UTF_8));
		// ATOMIC_MOVE throws AtomicMoveNotSupportedException when the queue and the store lie on
		// different file systems, so both must share one.
		return Files.move(queued.toPath(), new File(CONF.getProperty("elar.store"), name).toPath(),
				StandardCopyOption.ATOMIC_MOVE).toFile();
	}

	/** Waits for the elar row of the message id and for its EML to leave the store. */
	private static String record(String msgid, File stored) throws Exception {
		String sql = "SELECT data FROM creditsuisse.elar WHERE data LIKE ?";
		String like = "%<ELAR:Message_ID>" + msgid + "</ELAR:Message_ID>%";
		// Polls up to 100 times at 100 ms, about ten seconds, stopping once the row exists and the
		// file is gone; on timeout the asserts below fail.
		for (int i = 0; i < 100 && (value(sql, like) == null || stored.exists()); i++)
			Thread.sleep(100);
		assertFalse(stored.exists());
		// Exactly one row per message id, so a message archived twice fails the test.
		assertEquals("1", value("SELECT count(*) FROM creditsuisse.elar WHERE data LIKE ?", like));
		return value(sql, like);
	}

	@Test
	public void storedEmlBecomesOneXmlRecord() throws Exception {
		String rm = user("elrm", "RM"), cu = user("elcu", "PB-CU"), cc = user("elcc", "RM");
		sql("INSERT INTO creditsuisse.employee (username, ident) VALUES (?, ?)", rm, "rm" + RUN);
		sql("INSERT INTO clouddirectory.contractmap VALUES (?, ?, ?, '0099')", rm, cu, "CIF" + RUN);
		// 300 characters, of which the Body element is expected to hold the first 199.
		String text = "0123456789".repeat(30);
		String eml = "From: Rita <" + rm + ">\r\nTo: " + cu + "\r\nCc: " + cc + "\r\nSubject: Quarterly & report\r\n"
				+ "Message-ID: <el" + RUN + "@x>\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
				+ "--b1\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--b1\r\n"
				+ "Content-Type: application/pdf; name=\"q3.pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ "JVBERi0xLjQK\r\n--b1\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ "iVBORw0K\r\n--b1--\r\n";
		String xml = record("el" + RUN + "@x", drop("el" + RUN + ".eml", eml));

		// BU and CIF come from the contractmap row, and PID is the sender's employee ident ("rm" +
		// RUN) in upper case.
		assertTrue(xml, xml.startsWith("<ELAR:Doc><ELAR:BU>0099</ELAR:BU><ELAR:CIF>CIF" + RUN + "</ELAR:CIF><ELAR:PID>RM"
				+ RUN.toUpperCase() + "</ELAR:PID>"));
		assertTrue(xml, xml.contains("<ELAR:Name_sender>Test, elrm</ELAR:Name_sender>"));
		// Names are written as "Last, First", and '&' in the subject is escaped as &amp;.
		assertTrue(xml, xml.contains("<ELAR:Name_Receiver>Test, elcu</ELAR:Name_Receiver><ELAR:Name_CC_Receiver>Test, elcc"
				+ "</ELAR:Name_CC_Receiver><ELAR:Subject>Quarterly &amp; report</ELAR:Subject><ELAR:Body>"
				+ text.substring(0, 199) + "</ELAR:Body>"));
		// 14 is the length of "<ELAR:Content>"; the first Content element holds the whole EML in
		// base64, and the MIME decoder accepts line breaks inside it.
		String content = xml.substring(xml.indexOf("<ELAR:Content>") + 14, xml.indexOf("</ELAR:Content>"));
		assertArrayEquals(eml.getBytes(StandardCharsets.UTF_8), Base64.getMimeDecoder().decode(content));
		// The named PDF keeps its file name, while the unnamed PNG gets FILENAMEREPLACED; DSAK is
		// the upper-case subtype, and the base64 content is carried over as in the mail.
		assertTrue(xml, xml.endsWith("<ELAR:Document><ELAR:DS_NM_Unix>q3.pdf</ELAR:DS_NM_Unix><ELAR:DSAK>PDF</ELAR:DSAK>"
				+ "<ELAR:Content>JVBERi0xLjQK</ELAR:Content></ELAR:Document><ELAR:Document><ELAR:DS_NM_Unix>FILENAMEREPLACED"
				+ "</ELAR:DS_NM_Unix><ELAR:DSAK>PNG</ELAR:DSAK><ELAR:Content>iVBORw0K</ELAR:Content></ELAR:Document></ELAR:Data></ELAR:Doc>"));
	}

	@Test
	public void otherSendersGetUserProspectIdAndDefaultBu() throws Exception {
		String pr = user("elpr", "PB-PR"), rm = user("elprrm", "RM");
		sql("INSERT INTO creditsuisse.prospect_users (id, username, rm_username) VALUES (?, ?, ?)",
				(int) (System.currentTimeMillis() % 1000000000) + 7, pr, rm);
		String xml = record("pr" + RUN + "@x", drop("pr" + RUN + ".eml", "From: " + pr + "\r\nTo: " + rm
				+ "\r\nSubject: Hi\r\nMessage-ID: <pr" + RUN + "@x>\r\n\r\nshort text\r\n"));
		// For this sender the record starts with BU 0012 and the prospect id in place of CIF and
		// PID.
		assertTrue(xml, xml.startsWith("<ELAR:Doc><ELAR:BU>0012</ELAR:BU><ELAR:User_Prospect_ID>"
				+ value("SELECT id FROM creditsuisse.prospect_users WHERE username = ?", pr) + "</ELAR:User_Prospect_ID>"));
		// A short body is kept whole, CRLF included.
		assertTrue(xml, xml.contains("<ELAR:Body>short text\r\n</ELAR:Body>"));
	}

	@Test
	public void keptEmlIsMovedToTheArchive() throws Exception {
		String rm = user("keeprm", "RM");
		File archived = new File(CONF.getProperty("elar.archive"), "keep" + RUN + ".eml");
		// The setting is shared by the running server; finally restores the configured value even
		// when the wait fails.
		SiteConfig.mainconf.setProperty("elar.keep.eml", "true");
		try {
			record("keep" + RUN + "@x", drop(archived.getName(), "From: " + rm + "\r\nTo: " + rm
					+ "\r\nMessage-ID: <keep" + RUN + "@x>\r\n\r\nkept\r\n"));
		} finally {
			SiteConfig.mainconf.setProperty("elar.keep.eml", CONF.getProperty("elar.keep.eml"));
		}
		// With elar.keep.eml true the EML is moved to the archive under the same name instead of
		// being deleted.
		assertTrue(archived.exists());
	}

	@Test
	public void brokenEmlIsRemovedAndTheThreadGoesOn() throws Exception {
		// A mail without a From line gets no record, but its file must still leave the store.
		File broken = drop("broken" + RUN + ".eml", "Subject: no sender\r\n\r\nbody\r\n");
		for (int i = 0; i < 100 && broken.exists(); i++)
			Thread.sleep(100);
		assertFalse(broken.exists());
		String rm = user("afterrm", "RM");
		// A later message is still archived, so the thread survived the broken one.
		record("after" + RUN + "@x", drop("after" + RUN + ".eml", "From: " + rm + "\r\nTo: " + rm
				+ "\r\nMessage-ID: <after" + RUN + "@x>\r\n\r\nnext\r\n"));
	}

	@Test
	public void filteredMailIsArchived() throws Exception {
		String rm = user("flrm", "RM"), cu = user("flcu", "PB-CU");
		sql("INSERT INTO clouddirectory.accessmap (sender, receiver) VALUES (?, ?)", rm, cu);
		// Runs the filter script against the server; once filtered, the EML is expected in the
		// store under the message id plus ".eml".
		miltertest("mail.lua", "from=" + rm, "rcpts=" + cu, "expect=cccc",
				"headers=From: " + rm + "|To: " + cu + "|Subject: Filtered|Message-ID: <fl" + RUN + "@x>");
		String xml = record("fl" + RUN + "@x", new File(CONF.getProperty("elar.store"), "fl" + RUN + "@x.eml"));
		assertTrue(xml, xml.contains("<ELAR:Subject>Filtered</ELAR:Subject>"));
	}
}
