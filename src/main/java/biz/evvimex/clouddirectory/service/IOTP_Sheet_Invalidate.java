/*
 * Forces a user off iOTP. It first clears iotp_enabled in iotp_status, then calls the database
 * function iotp_sheet_invalidate and returns that function's result as a one-element list. It is
 * reached through its own mount and directly from IOTP_Check when a sheet is used up.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/////////////////////////////////////////////////////////////////
//
// forced exhaust of iOTP sheet

public class IOTP_Sheet_Invalidate extends DB_ListLookup
{
	public IOTP_Sheet_Invalidate()
	{
		logname = "IOTP_Sheet_Invalidate";
	}

	@Override
	public String[] db_lookup(Connection conn,String username) throws SQLException
	{
		Log.info(logname,"["+username+"] forced sheet invalidation - switching back to mOTP");

		// This update is not given conn. Because it runs before the function call, iotp_enabled is
		// already false even if the later query fails.
		Database.table_update( "clouddirectory.iotp_status",
			"username", username,		// WHERE
			"iotp_enabled", false );	// SET ...
					// switching user back to mOTP,
					// so disable automatic regeneration of iOTP sheets

		PreparedStatement stmt = conn.prepareStatement("SELECT clouddirectory.iotp_sheet_invalidate(?)");
		stmt.setString(1,username);
		ResultSet result = stmt.executeQuery();
		// If the function yields no row, the caller gets "QUERY FAILED" instead of an empty list.
		if ( ! result.next() )
			return StrUtil.strToArray("QUERY FAILED");
		return StrUtil.strToArray(result.getString(1));
	}
}
