/*
 * Exposes a user's iOTP state as properties and allows only iotp.enabled to be written. lookup
 * borrows a pooled connection, reads the user's iotp_status row through lookup_db, and hands the
 * connection back. Columns are mapped to dotted property names, with booleans shown as YES/NO and
 * NULL columns left out. update turns iOTP on only after a first sheet has been generated, and
 * refuses every other property.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.db.Database;
import biz.evvimex.clouddirectory.db.Generate_iOTP_Sheet;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.IPropertiesLookup;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Properties;

public class IOTP_Status implements IPropertiesLookup
{
	private static final String logname = "IOTP_Status";

	@Override
	public Properties lookup(String username) throws ServiceFailure
	{
		// Without a connection the caller gets null, not an exception, just as it does for an
		// unknown user.
		Connection conn = Database.getConnection();
		if ( conn == null )
		{
			Log.error(logname,"lookup_db failed to get database connection");
			return null;
		}
		try
		{
			return this.lookup_db(username,conn);
		}
		finally
		{
			// Runs even when lookup_db throws ServiceFailure, so the connection is always returned
			// to the pool.
			Database.releaseConnection(conn);
		}
	}

	/**
	 * A NULL column leaves the key absent. Integer columns such as current_left come back from
	 * getString as their decimal text.
	 */
	private static void _map_str(Properties target,ResultSet db,String prop,String fld) throws SQLException
	{
		String value = db.getString(fld);
		if ( value == null )
			target.remove(prop);
		else
			target.setProperty(prop,value);
	}

	/**
	 * getBoolean returns false for SQL NULL, so wasNull is needed to tell NULL apart from a real
	 * false. Without it, a NULL would show up as "NO".
	 */
	private static void _map_bool(Properties target,ResultSet db,String prop,String fld) throws SQLException
	{
		boolean value = db.getBoolean(fld);
		if ( db.wasNull() )
		{
			// db value NULL
			Log.info("IOTP_Status","_map_bool(\""+prop+"\") null value ... clearing attribute");
			target.remove(prop);
		}
		else
		{
			target.setProperty(prop, value ? "YES" : "NO");
		}
	}

	/**
	 * Public so that a caller already holding a connection can reuse it. It returns null when the
	 * user has no row and wraps any SQLException in ServiceFailure. Try-with-resources closes the
	 * statement, which under JDBC also closes its ResultSet.
	 */
	public Properties lookup_db(String username, Connection conn) throws ServiceFailure
	{
		try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM clouddirectory.iotp_status WHERE username = ?"))
		{
			stmt.setString(1,username);
			ResultSet result = stmt.executeQuery();
			if ( ! result.next() )
			{
				Log.warning(logname,"cant find user: "+username);
				return null;
			}
			Properties props = new Properties();
			_map_str	(props,result,"iotp.current.sheet.id"		,"current_sheet_id");
			_map_str	(props,result,"iotp.current.token.id"		,"current_token_id");
			_map_str	(props,result,"iotp.current.left"		,"current_left");
			_map_str	(props,result,"iotp.next.sheet.id"		,"next_sheet_id");
			_map_str	(props,result,"iotp.next.token.id"		,"next_token_id");
			_map_str	(props,result,"iotp.next.left"			,"next_left");
			_map_bool	(props,result,"iotp.enabled"			,"iotp_enabled");
			_map_bool	(props,result,"iotp.active"			,"iotp_active");
			return props;
		}
		catch (SQLException e)
		{
			Log.error(logname, "lookup_db",e);
			throw new ServiceFailure("lookup_db failed: "+e);
		}
	}

	@Override
	public boolean update(String username,String property,String value) throws ServiceFailure
	{
		if ( username == null )
		{
			Log.error(logname,"Username is NULL");
		    	return false;
		}

		if ( property == null )
		{
			Log.error(logname,"Property is NULL");
		    	return false;
		}

		if ( value == null )
		{
			Log.error(logname,"Value is NULL");
		    	return false;
		}

		try
		{
			if ( property.equals("iotp.enabled") )
			{
				// parseBool throws ParseException on text it cannot read, and the catch below
				// turns that into false. Disabling skips sheet generation and only writes false.
				if ( StrUtil.parseBool(value) )
				{
					// user wants to enable iOTP. generate initial sheet before setting iotp_enabled

					String[]  sheet	=	(new Generate_iOTP_Sheet(username)).createSheet();
					// If generation returns null, iotp_enabled is left unchanged and the request
					// fails.
					if ( sheet == null )
					{
						Log.error(logname,"Failed to create initial iotp sheet");
						return false;
					}
				}

				return Database.table_update( "clouddirectory.iotp_status",
					"username", username,		// WHERE
					"iotp_enabled", StrUtil.parseBool(value) );	// SET ...
			}
		}
		catch ( ParseException e)
		{
			Log.error(logname,"Parse error at writing boolean attribute: [" + username + "] \"" + property + "\" => \"" + value + "\"");
			return false;
		}
		// Reached for any property other than iotp.enabled, including the readable ones such as
		// iotp.current.left.
		Log.error(logname,"Refusing to write readonly or invalid iotp status attribute: ["+username+"] \""+property+"\" => \""+value+"\""); 
		return false;
	}
}
