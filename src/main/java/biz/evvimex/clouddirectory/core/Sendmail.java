/*
 * Sends mail by starting the local sendmail program with -t and writing a hand-built message to
 * its standard input. mailto writes simple headers and a plain body. mailto_template reads a
 * template file through load_file, fills {name} placeholders from a Properties object and writes
 * the result as the whole message. mailto_file builds a multipart/mixed message with a
 * quoted-printable text part and a base64 attachment. Each sender logs and returns false when a
 * file can't be loaded or an IOException occurs; true is returned once the text is written, and
 * the exit status of sendmail is not read.
 */
package biz.evvimex.clouddirectory.core;

import biz.evvimex.clouddirectory.SiteConfig;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.fileserver.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class Sendmail {
	public static boolean mailto(String to, String bcc, String subject, String message) {
		try {
			// With -t sendmail also takes recipients from the To and Bcc headers written below, in
			// addition to the address given as an argument.
			Process p = Runtime.getRuntime().exec(new String[] { "/usr/sbin/sendmail", "-t", to });
			PrintStream ps = new PrintStream(p.getOutputStream());
			// The Bcc header is written only for a non-empty value, so an empty string adds no
			// blind-copy recipient.
			if (bcc != null && !bcc.equals("")) {
				ps.println("Bcc: " + bcc);
			}
			// The From header comes from the global config key; when it is missing or empty the
			// header is left out and sendmail uses its own sender.
			String from = SiteConfig.getGlobalConfStr("mail-sender-address");
			if (from != null && ! "".equals(from)) {
				ps.println("From: " + from);
			}
			ps.println("To: " + to);
			ps.println("Subject: " + subject);
			// The empty line ends the header block, so everything after it is body.
			ps.println("");
			ps.println(message);
			// Closing the stream closes the process's input, which is what tells sendmail the
			// message is complete.
			ps.close();
		} catch (IOException e) {
			Log.error("sendmail", "IOException", e);
			return false;
		}
		return true;
	}
	
	/**
	 * The template must carry its own headers, since its text is written as the entire message.
	 * Each key replaces every "{key}" occurrence: with name=Ann, "Dear {name}" becomes "Dear Ann".
	 * Placeholders with no matching key stay in the text unchanged.
	 */
	public static boolean mailto_template(String template_name, String to, Properties props) {
		byte[] tp_data = Sendmail.load_file(SiteConfig.getTemplatePath() + "/mail/" + template_name);
		
		if (tp_data == null) {
			Log.error("sendmail", "failed to mail load template: " + template_name);
			return false;
		}
		
		// Bytes are turned into text with the platform default charset.
		String tp_content = new String(tp_data);
		
		Enumeration<?> enu = props.keys();
		
		while (enu.hasMoreElements()) {
			String propn = (String) enu.nextElement();
			String propv = props.getProperty(propn);
			tp_content = tp_content.replace("{" + propn + "}", propv);
		}
		
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "/usr/sbin/sendmail", "-t", to });
			PrintStream ps = new PrintStream(p.getOutputStream());
			ps.println(tp_content);
			ps.close();
		} catch (IOException e) {
			Log.error("sendmail", "failed to send mail (template="+template_name+")", e);
			return false;
		}
		
		return true;
	}

	
	/**
	 * Reads a whole file into a byte array sized from File.length(). Returns null, after logging,
	 * when the file is missing, longer than Integer.MAX_VALUE, ends before the array is full, or
	 * raises an IOException.
	 */
	public static byte[] load_file(String filename) {
		try (FileInputStream in = new FileInputStream(filename)) {

			long fl = new File(filename).length();
		
			if (fl > Integer.MAX_VALUE) {			// we can only handle up to 2GB documents...
				Log.error("loadfile", "File "+filename+" too large"); // FIXME: better throw an proper Exception ?
				return null;
			}
			
			byte[] data=new byte[(int)fl];			// array length must be an int, so we cant handle larger documents anyways

			int n = 0;
			long l=0;

			// read may return fewer bytes than asked, so the loop keeps filling from offset l; a
			// 10-byte file read as 6 then 4 bytes ends with l=10. read returns -1 at end of
			// stream, which stops the loop early.
			while (l<data.length && (n=in.read(data,(int)l,data.length-(int)l)) >= 0) {
				l+=n;
			}

			// A short count means the file got shorter between the length check and the read.
			if (l<data.length) {
				Log.error("loadfile", "error reading file: " + filename);
				return null;
			}

			return data;
		} catch (FileNotFoundException e) {
			Log.error("loadfile", "file not found: " + filename);
			return null;
		} catch (IOException e) {
			Log.error("loadfile", "io exception while reading file: " + filename, e);
			return null;
		}
	}

	/**
	 * Attachment mail whose text part is declared as UTF-8 plain text.
	 */
	public static boolean mailto_file(String to, String bcc, String subject, String message, String filepath) {
		return mailto_file(to, bcc, subject, message, "text/plain; charset=utf-8", filepath);
	}
	
	/**
	 * Same as above but the text part is declared as UTF-8 HTML.
	 */
	public static boolean mailto_file_html(String to, String bcc, String subject, String message, String filepath) {
		return mailto_file(to, bcc, subject, message, "text/html; charset=utf-8", filepath);
	}

	/**
	 * The attachment is loaded fully into memory and base64 encoded in chunked lines; its content
	 * type is looked up from the file path and its name is the last path element. The message text
	 * goes into the first part with the given mimetype.
	 */
	public static boolean mailto_file(String to, String bcc, String subject, String message, String mimetype, String filepath) {
		try {
			byte[] xdata = Sendmail.load_file(filepath);
			if (xdata == null) {
				Log.error("mailto_file", "Failed to load file: "+filepath);
				return false;
			}
			
			String data = new String(Base64.encodeBase64Chunked(xdata));
			
			String boundary = "----=_Part_17912_1044415730.1395062583217";
			String fileMime = MimeTypes.getMimeType(filepath);
			String fileName = new File(filepath).getName();

			Process p = Runtime.getRuntime().exec(new String[] { "/usr/sbin/sendmail", "-t", to });
			PrintStream ps = new PrintStream(p.getOutputStream());
			if (bcc != null && !bcc.equals("")) {
				ps.println("Bcc: " + bcc);
			}
			String from = SiteConfig.getGlobalConfStr("mail-sender-address");
			if (from != null && ! "".equals(from)) {
				ps.println("From: " + from);
			}
			ps.println("To: " + to);
			ps.println("Subject: " + subject);
			ps.println("Mime-Version: 1.0");
			ps.println("Content-Type: multipart/mixed;");
			// The indented line continues the Content-Type header, carrying the boundary
			// parameter.
			ps.println("  boundary=\"" + boundary + "\"");
			ps.println("");
			ps.println("--" + boundary);
			ps.println("Content-Type: " + mimetype);
			ps.println("Content-Transfer-Encoding: quoted-printable");
			ps.println("");
			// The codec is built in strict mode and encodes the UTF-8 bytes of the message as
			// quoted-printable.
			ps.println(new QuotedPrintableCodec(true).encode(message, StandardCharsets.UTF_8));
			ps.println("");
			ps.println("--" + boundary);
			ps.println("Content-Type: " + fileMime);
			ps.println("Content-Transfer-Encoding: base64");
			ps.println("Content-Disposition: attachment;");
			ps.println("  filename=" + fileName);
			ps.println("");
			ps.println(data);
			ps.println("");
			// The trailing "--" after the boundary closes the multipart body.
			ps.println("--" + boundary + "--");
			ps.close();
		} catch (IOException e) {
			Log.error("sendmail", "IOException", e);
			return false;
		}
		return true;
	}
	
}
