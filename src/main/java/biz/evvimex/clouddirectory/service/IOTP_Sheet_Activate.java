/*
 * Activates a user's iOTP sheet by passing the username, the sheet id and a token from that sheet
 * to the database function iotp_sheet_activate. Only the exact string "OK" counts as success; any
 * other result, including null, gives false.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.service.DB_3TupleLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

//////////////////////////////////////////
// Activate new iOTP sheet

public class IOTP_Sheet_Activate extends DB_3TupleLookup
{
	public IOTP_Sheet_Activate()
	{
		logname = "IOTP_Sheet_Activate";
	}

	@Override
	public boolean db_check(Connection conn,String username,String sheet_id,String token) throws SQLException
	{
		PreparedStatement stmt = conn.prepareStatement("SELECT clouddirectory.iotp_sheet_activate(?,?::integer,?)");
		stmt.setString	(1,username);
		stmt.setString	(2,sheet_id);
		stmt.setString	(3,token);
		ResultSet data = stmt.executeQuery();
		data.next();
		String check_result = data.getString(1);
		// The raw result is logged so that any non-OK answer from the function can be seen.
		Log.debug(logname,"check result for user \""+username+"\": "+check_result);
		return "OK".equals(check_result);
	}
}
