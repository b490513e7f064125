/*
 * Checks a token from a user's iOTP sheet through a database function that also uses up the token.
 * After a successful check it reviews the user's sheet supply. renewSheet reads iotp_status and
 * then does one of three things: nothing, generate a new sheet when the next sheet runs low, or
 * end iOTP when the active sheet is empty. Ending iOTP calls the shared
 * CloudDirectory.iotp_sheet_invalidate and mails both the user and their rm on background threads.
 * Errors during renewal are only logged and never change the answer of the check.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.clouddirectory.core.Sendmail;
import biz.evvimex.clouddirectory.db.Generate_iOTP_Sheet;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.service.DB_3TupleLookup;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class IOTP_Check extends DB_3TupleLookup
{
	public IOTP_Check()
	{
		logname = "IOTP_Check";
	}

	/**
	 * Holds a mail template name, the recipient and the TO, USERNAME, ADMIN and FROM symbols the
	 * template is filled with. Running it on its own Thread lets renewSheet return without waiting
	 * for the mail to be sent.
	 */
	private class NotifyUser implements Runnable
	{
		private String template;
		private String to;
		private Properties syms = new Properties();

		public NotifyUser(String template,String recipient, String user,String rm)
		{
			this.template = template;
			this.to = recipient;	
			syms.setProperty("TO", recipient);
			syms.setProperty("USERNAME", user);
			syms.setProperty("ADMIN", rm);
			syms.setProperty("FROM",SiteConfig.getGlobalConfStr("mail-sender-address"));
		}

		@Override
		public void run()
		{
			Sendmail.mailto_template(template,to, syms);
		}
	}


	// returns True, when token is okay
	// the DB function invalidates the token when successfully checked
	//
	@Override
	public boolean db_check(Connection conn,String username,String sheet_id,String token) throws SQLException
	{
		// sheet_id is cast to integer inside SQL, so a non-numeric id raises SQLException instead
		// of producing a mismatch result.
		PreparedStatement stmt = conn.prepareStatement("SELECT clouddirectory.iotp_check_invalidate(?,?::integer,?)");
		stmt.setString(1,username);
		stmt.setString(2,sheet_id);
		stmt.setString(3,token);
		ResultSet result = stmt.executeQuery();
		result.next();
		if ("OK".equals(result.getString(1)))
		{
			Log.debug(logname, "["+username+"] token okay");
			// renewSheet catches every Exception itself, so an accepted token stays accepted even
			// if renewal fails.
			renewSheet(conn,username);	// if it went okay, let's see whether we need to refill the sheet queue
			return true;
		}

		Log.warning(logname, "["+username+"] token MISMATCH");
		return false;
	}

	private void renewSheet(Connection conn,String username)
	{
		 try
		 {
			int current_left,next_left;
			boolean enabled;

			PreparedStatement check_stmt = conn.prepareStatement("SELECT * FROM clouddirectory.iotp_status WHERE username = ?");
			check_stmt.setString(1,username);
			ResultSet status = check_stmt.executeQuery();

			if (!status.next())
			{
				Log.warning(logname,"sendNewSheet() cant get iotp status for "+username);
				return;
			}

			enabled		= status.getBoolean	("iotp_enabled");
			current_left	= status.getInt		("current_left");
			next_left	= status.getInt		("next_left");

			if (!enabled)
			{
				Log.warning(logname,"sendNewSheet() iOTP disabled for user "+username);
				return;
			}

			Log.debug(logname,"["+username+"] "+
				current_left+" tokens remaining on active sheet, "+
				next_left+" on next sheet"
			);

			// Example: with a threshold of 10, a current_left of 12 returns here, while 5 goes on
			// to the checks below.
			if (current_left >= SiteConfig.regenerate_iOTP_threshold())
			{
				Log.debug(logname, "["+username+"] enough tokens remaining. wont send new sheet yet");
				return;			// enough tokens left. lets wait with the new sheet
			}

			// The empty sheet is tested before the next-sheet count. A user at zero tokens is
			// therefore switched back to mOTP rather than sent another sheet.
			if (current_left < 1)
			{
				Log.info(logname,"["+username+"] ran out of tokens - will switch back to mOTP");

				CloudDirectory.iotp_sheet_invalidate.db_lookup(conn,username);

				// If the prospect record has no rm_username, the decode fails and the catch below
				// logs it. In that case the sheet has already been invalidated and no mail is
				// sent.
				String admin = URLDecoder.decode(CloudDirectory.cs_prospects.db_get(conn,username).getProperty("rm_username"),"UTF-8");
				new Thread(new NotifyUser("iotp.tokens-exhausted.admin.eml",admin,username,admin)).start();
				new Thread(new NotifyUser("iotp.tokens-exhausted.user.eml",username,username,admin)).start();
			}
			else if (next_left < SiteConfig.regenerate_iOTP_threshold())
			{
				Log.debug(logname,"["+username+"] sending new iOTP sheet");
				new Generate_iOTP_Sheet(username).createSheet();
			}
			else
			{
				Log.debug(logname,"["+username+"] new iOTP sheet already had been sent");
			}
		}
		catch ( Exception e )
		{
			Log.error(logname,"Error in auto generating sheet",e);
		}
	}
}
