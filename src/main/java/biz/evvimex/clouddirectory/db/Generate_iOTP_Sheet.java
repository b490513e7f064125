/*
 * Creates an iOTP sheet for one user and mails it as a PDF. createSheet reads the sheet id and
 * tokens from a database function on the calling thread, then starts a background IOTPSender that
 * renders a LaTeX template with those tokens and mails the PDF to the username as address, with a
 * Bcc to the admin address; the tokens are returned to the caller without waiting for the mail.
 * One pooled connection, taken when the object is built, is shared by getTokens, getProspectLocale
 * and the sender thread, and it is released only when the sender thread ends.
 */
package biz.evvimex.clouddirectory.db;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.clouddirectory.core.Sendmail;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.util.TexRender;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Generate_iOTP_Sheet {
	private static final String logname = "Generate_iOTP_Sheet";
	
	public Generate_iOTP_Sheet(String username) {
		this.username = username;
	}
	
	/**
	 * Set from the first valid row read by getTokens, and then passed to the sender thread.
	 */
	String sheetId = null; // stores sheetID for later use on sendSheet()
	String username = null;
	
	/**
	 * Taken from the pool when the object is created, before the constructor body runs, and handed
	 * back when the sender thread is done. If no connection can be made it is null, and the
	 * queries below fall into their catch blocks.
	 */
	Connection conn = Database.getConnection();
	
	/**
	 * Calls iotp_sheet_create for the user and collects one token per row. For a row
	 * "(a,42,c,123456)" the split gives four fields, so sheetId becomes "42", and "123456)" is cut
	 * at the first ")" to "123456". Rows that don't split into exactly four fields are skipped.
	 * Any exception, including a null connection, yields null.
	 */
	private String[] getTokens() {
		ArrayList<String> tokens = new ArrayList<String>();
		try (PreparedStatement stmt_sheetGet=conn.prepareStatement("SELECT clouddirectory.iotp_sheet_create(?)")) {
			stmt_sheetGet.setString(1, username);
			ResultSet rs = stmt_sheetGet.executeQuery();
			while (rs.next()) {
				String result = rs.getString(1);
				// each row is a record rendered as text: field 1 holds the sheet id, field 3 the token
				String[] token = result.split(",");
				if (token.length == 4) {
					if (sheetId == null) {
						sheetId = token[1];
					}
					tokens.add((token[3].split("\\)")[0]));
				}
			}
			Log.debug(logname, tokens.toString());
			return StrUtil.strListToArray(tokens);
		} catch (Exception e) {
			Log.error(logname, "Error while reading tokens", e);
			return null;
		}
	}
	
	/**
	 * The sender thread starts even when tokens is null; sendSheet then logs and returns false,
	 * and the thread still releases the connection. The same array is returned to the caller and
	 * read by the thread.
	 */
	public String[] createSheet() {
		String[] tokens = getTokens();
		try {
			new Thread(new IOTPSender(sheetId, tokens)).start();
		} catch (Exception e) {
			Log.error(logname, "Error while forking thread");
		}
		return tokens;
	}
	
	/** get locale code of the user, or null if not found
	*/
	private String getProspectLocale() {
		try {
			PreparedStatement stmt=conn.prepareStatement(
				"SELECT locale FROM clouddirectory.users WHERE username = ?");
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString("locale");
			}
		} catch (Exception e) {
			Log.error(logname, "Error while reading prospect's locale");
			return null;
		}
		return null;
	}

	/**
	 * Needs at least 30 tokens: a shorter array throws ArrayIndexOutOfBoundsException, which the
	 * catch turns into false. The mail's own result is not checked, so true means the PDF was
	 * rendered and handed to mailto_file_html.
	 */
	public boolean sendSheet(String sheetID, String[] tokens) {
		TexRender doc = null;
		try {
			if (tokens==null) {
				Log.error(logname, "sendSheet() no tokens");
				return false;
			}
	
			// Output root, a job name built from the username, and the iotp template directory all
			// come from site config.
			doc = new TexRender(SiteConfig.getIOTPDocroot(), "iotp-"+username, SiteConfig.getTemplatePath()+"/iotp/");

			// split iOTP in substring, one per sheet box
			// so latex can use it to place content
			// remember to create the same boxes in sheet template

			String sheetDate = (new Date()).toString();
			String sheetComment = "";
			
			try {
				// A null locale code makes the Locale constructor throw NullPointerException,
				// which is caught here, so the Date.toString() text set above stays as the date.
				String locale_code = getProspectLocale();
				sheetDate = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT,
					new Locale(locale_code)).format(new Date());
			} catch (Exception e) {
				Log.error(logname, "Error while formatting date, using default one");
			}
			
			doc.def_Text("sheetDate", sheetDate);
			doc.def_Text("sheetID", sheetID);
			doc.def_Text("sheetComment", sheetComment);
			// Thirty boxes in ten rows A–J of three columns A–C; the index is row*3 + column, so
			// box DB is tokens[3*3+1] = tokens[10].
			doc.def_Text("sheetTokenAA", tokens[0]);
			doc.def_Text("sheetTokenAB", tokens[1]);
			doc.def_Text("sheetTokenAC", tokens[2]);
			doc.def_Text("sheetTokenBA", tokens[3]);
			doc.def_Text("sheetTokenBB", tokens[4]);
			doc.def_Text("sheetTokenBC", tokens[5]);
			doc.def_Text("sheetTokenCA", tokens[6]);
			doc.def_Text("sheetTokenCB", tokens[7]);
			doc.def_Text("sheetTokenCC", tokens[8]);
			doc.def_Text("sheetTokenDA", tokens[9]);
			doc.def_Text("sheetTokenDB", tokens[10]);
			doc.def_Text("sheetTokenDC", tokens[11]);
			doc.def_Text("sheetTokenEA", tokens[12]);
			doc.def_Text("sheetTokenEB", tokens[13]);
			doc.def_Text("sheetTokenEC", tokens[14]);
			doc.def_Text("sheetTokenFA", tokens[15]);
			doc.def_Text("sheetTokenFB", tokens[16]);
			doc.def_Text("sheetTokenFC", tokens[17]);
			doc.def_Text("sheetTokenGA", tokens[18]);
			doc.def_Text("sheetTokenGB", tokens[19]);
			doc.def_Text("sheetTokenGC", tokens[20]);
			doc.def_Text("sheetTokenHA", tokens[21]);
			doc.def_Text("sheetTokenHB", tokens[22]);
			doc.def_Text("sheetTokenHC", tokens[23]);
			doc.def_Text("sheetTokenIA", tokens[24]);
			doc.def_Text("sheetTokenIB", tokens[25]);
			doc.def_Text("sheetTokenIC", tokens[26]);
			doc.def_Text("sheetTokenJA", tokens[27]);
			doc.def_Text("sheetTokenJB", tokens[28]);
			doc.def_Text("sheetTokenJC", tokens[29]);
			
			// The template is loaded and rendered before mailing, because getPDFFileName is only
			// used as the attachment once render has run.
			doc.input("iotp-sheet.tex");
			doc.render();

			// The multilingual HTML text goes into the text/html part with the PDF attached; the
			// username is the recipient address and admin-email is the Bcc.
			Sendmail.mailto_file_html(
				username,
				SiteConfig.getGlobalConfStr("admin-email"),
				"New iOTP sheet / Nuovo foglio iOTP / Nouvelle feuille iOTP / Asunto: Nueva hoja iOTP / neuer iOTP-Bogen",
				"Hi, <br/> This new iOTP sheet has been delivered either because your authentication method was changed by RM to iOTP or because you are running out of unused iOTPs. <br/> Please download the sheet and store it securely. You will be asked for a specific iOTP upon activation of this sheet.<br/> <hr/>" +
				" Salve, questo nuovo foglio iOTP viene fornito perch&eacute; l'RM ha modificato il metodo di autenticazione in iOTP o perch&eacute; stanno per esaurirsi le iOTP inutilizzate. Scaricare il foglio e a conservarlo in un posto sicuro. Al momento dell'attivazione del presente foglio verr&agrave; richiesta una specifica iOTP.<br/><hr/>" +
				" Bonjour, <br> cette nouvelle feuille iOTP a &eacute;t&eacute; distribu&eacute;e car votre m&eacute;thode d'authentification a &eacute;t&eacute; modifi&eacute;e sur iOTP par le RM ou car vous n'aurez bient&ocirc;t plus de feuilles iOTP inutilis&eacute;es. Veuillez t&eacute;l&eacute;charger la feuille et l'enregistrer en lieu s&ucirc;r. Un iOTP sp&eacute;cifique vous sera demand&eacute; lors de l'activation de cette feuille.<br/><hr/>" +
				" Buenos d&iacute;as: <br/> Esta nueva hoja iOTP ha sido enviada porque el RM cambi&oacute; su m&eacute;todo de autenticaci&oacute;n a iOTP o porque se est&aacute;n agotando los iOTP no utilizados.  Por favor, descargue la hoja y gu&aacute;rdela de forma segura. Tras la activaci&oacute;n de esta hoja se le pedir&aacute; un iOTP espec&iacute;fico.<hr/>" +
				" Hallo! <br/> Dieser neue iOTP-Bogen wurde Ihnen zugestellt, weil Ihre Authentifizierungsmethode durch den Kundenberater zu iOTP ge&auml;ndert wurde oder weil Sie nur noch wenige freie iOTPs haben. Bitte laden Sie den Bogen herunter und legen Sie ihn sicher ab." +
				"Sie werden bei der Aktivierung dieses Bogens nach einem bestimmten iOTP gefragt. <br/><hr/><input type='button' id='activationButton' value='Activate'/>" +
				"\n\n",
				doc.getPDFFileName()
			);

		} catch (Exception e) {
			Log.error(logname, "Failed to create/send IOTP sheet", e);
			return false;
		} finally {
			// Runs on both success and failure once the renderer exists; rendered files are kept
			// only when the iOTP debug setting is on.
			if (doc != null && ! SiteConfig.debug_iOTP_keep()) {
				doc.cleanup_all();
			}
		}

		return true;
	}

	/**
	 * A non-static inner class, so run uses the outer instance's sendSheet and its shared
	 * connection.
	 */
	private class IOTPSender implements Runnable {
		private String sheetId;
		private String [] tokens;

		public IOTPSender(String sheetId, String[] tokens) {
			this.sheetId = sheetId;
			this.tokens = tokens;
		}
		public void run() {
			sendSheet(sheetId, tokens);
			// Runs whether sendSheet succeeded or not; a null connection is ignored by
			// releaseConnection.
			Database.releaseConnection(conn);
		}
	}

}
