/*
 * Keeps a shared stack of PostgreSQL connections for reuse and runs single-column updates.
 * getConnection pops one pooled connection and probes it with SELECT 1, otherwise opens a new one
 * from the SiteConfig host, database name, user and password; callers hand it back through
 * releaseConnection, which pushes it without a check. getConnX turns a null connection into a
 * ServiceFailure. The table_update overloads set one column, as a string, date or boolean, in rows
 * matched by a string key column, returning false on a null argument, a missing connection or an
 * SQLException and releasing the connection on both success and failure.
 */
package biz.evvimex.clouddirectory.db;

import biz.evvimex.clouddirectory.SiteConfig;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;

import org.postgresql.Driver;

public class Database {

	/**
	 * LIFO pool of idle connections, guarded by synchronizing on the stack itself; it has no size
	 * limit and nothing in this class closes the connections it holds.
	 */
	static final Stack<Connection> connlist = new Stack<Connection>();
	    
	private static final String logname = "database";
	
	/**
	 * Opens a fresh connection, or returns null after logging when the driver throws.
	 */
	private static Connection connect() {
		try {
			Properties connectProps = new Properties();
			connectProps.setProperty("characterEncoding", "UTF-8");
			connectProps.setProperty("charSet", "UTF8");
			connectProps.setProperty("useUnicode", "true");
			connectProps.setProperty("username", SiteConfig.getDBUser());
			connectProps.setProperty("password", SiteConfig.getDBPassword());
			
			return DriverManager.getConnection( 
					"jdbc:postgresql://"+SiteConfig.getDBHost()+"/" + SiteConfig.getDBName()+"?useUnicode=true&characterEncoding=UTF-8", 
					SiteConfig.getDBUser(), SiteConfig.getDBPassword());
		} catch (SQLException e) {
			Log.error(logname, "Failed to connect to database", e);
			return null;
		}
	}
	
	/** check if a Connection object is usable
	*/
	private static boolean _checkconn(Connection conn) {
		if (conn == null) {
			return false;
		}
		try {
			// The probe statement is closed by try-with-resources and its result is discarded; any
			// SQLException counts as a dead connection.
			try (Statement probe = conn.createStatement()) { probe.executeQuery("SELECT 1"); }
		} catch (SQLException e) {
			Log.warning(logname, "Connection not alive: "+e);
			return false;
		}
		return true;
	}
	
	/** retrieve a connection from the stack
	*/
	private static Connection _getconn_stack() {
		Connection conn=null;
		// The lock is held only for the pop, so the network round trip of the probe doesn't block
		// other threads.
		synchronized(connlist) {
			try {
				conn = connlist.pop();
			} catch (EmptyStackException e) {
				return null;
			}
		}
		// A dead connection is dropped rather than pushed back, and only this one popped entry is
		// tried; the caller then opens a new connection.
		return _checkconn(conn) ? conn : null;
	}
	
	/** get a connection, reusing an alive one from the stack or allocating a new one
	*/
	public static Connection getConnection() {
		 Connection conn = _getconn_stack();
		 if (conn != null) {
			Log.info(logname, "got alive connection from stack");
			return conn;
		}
		Log.info(logname, "allocating new connection");
		return connect();
	}
	
	/** retrieve a database connection. Throws ServiceFailure on failure
	*/
	public static Connection getConnX() throws ServiceFailure {
		Connection conn = getConnection();
		if (conn == null) {
			throw new ServiceFailure("Failed to connect to database");
		}
		return conn;
	}
	
	/** return/release a connection, so it can be reused by others
	*/
	public static void releaseConnection(Connection conn) {
		if (conn == null) {
			return;
		}

		synchronized(connlist) {
			connlist.push(conn);
		}
	}
	
	/**
	 * Opens or reuses one connection and parks it on the stack. If connecting fails, getConnection
	 * returns null, releaseConnection ignores it, and init still returns true.
	 */
	public static boolean init() {
		Log.info(logname, "pg driver: "+Driver.getVersion());
		releaseConnection(getConnection());
		Log.info(logname, "Connected to database");
		return true;
	}
	
	/**
	 * Table and column names are joined into the SQL text and only the two values are bound. For
	 * ("clouddirectory.users", "username", "ann", "auth_otp", "12345678") this runs UPDATE
	 * clouddirectory.users SET auth_otp=? WHERE username=?. The update count is not checked, so
	 * matching no row still returns true.
	 */
	public static boolean table_update(String table, String field_key_name, String field_key_val, String field_update_name, String field_update_val) {
		if (table == null) {
			Log.error(logname, "table_update: table is null");
			return false;
		}
		if (field_key_name == null) {
			Log.error(logname, "table_update: keyname is null");
			return false;
		}
		if (field_key_val == null) {
			Log.error(logname, "table_update: keyval is null");
			return false;
		}
		if (field_update_name == null) {
			Log.error(logname, "table_update: fieldname is null");
			return false;
		}
		if (field_update_val == null) {
			Log.error(logname, "table_update: fieldval is null");
			return false;
		}

		Connection conn = Database.getConnection();
		
		if (conn == null) {
			Log.error(logname, "table_update ("+table+"): failed to get database connection");
			return false;
		}
		
		try (PreparedStatement stmt_update = conn.prepareStatement(
				"UPDATE " + table + " SET " + field_update_name + "=? WHERE " + field_key_name + "=?")) {
			
			stmt_update.setString(1, field_update_val);
			stmt_update.setString(2, field_key_val);
			stmt_update.executeUpdate();
			Log.info(logname, "Table update ["+table+"] done");			
		} catch (SQLException e) {
			Log.error(logname, "table_update ["+table+"]: query failed: ", e);
			// The connection goes back to the pool on the error path too; the statement itself is
			// already closed by try-with-resources.
			Database.releaseConnection(conn);
			return false;
		}
		
		Database.releaseConnection(conn);
		return true;
	}

	/**
	 * Same as the string version, but binds a java.sql.Date with setDate.
	 */
	public static boolean table_update(String table, String field_key_name, String field_key_val, String field_update_name, Date field_update_val) {
		if (table == null) {
			Log.error(logname, "table_update: table is null");
			return false;
		}
		if (field_key_name == null) {
			Log.error(logname, "table_update: keyname is null");
			return false;
		}
		if (field_key_val == null) {
			Log.error(logname, "table_update: keyval is null");
			return false;
		}
		if (field_update_name == null) {
			Log.error(logname, "table_update: fieldname is null");
			return false;
		}
		if (field_update_val == null) {
			Log.error(logname, "table_update: fieldval is null");
			return false;
		}

		Connection conn = Database.getConnection();
		
		if (conn == null) {
			Log.error(logname, "table_update (" + table + "): failed to get database connection");
			return false;
		}
		
		try (PreparedStatement stmt_update = conn.prepareStatement(
				"UPDATE " + table + " SET " + field_update_name + "=? WHERE " + field_key_name + "=?")) {
			
			stmt_update.setDate(1, field_update_val);
			stmt_update.setString(2, field_key_val);
			stmt_update.executeUpdate();
			Log.info(logname, "Table update ["+table+"] done");			
		} catch (SQLException e) {
			Log.error(logname, "table_update ["+table+"]: query failed: ", e);
			Database.releaseConnection(conn);
			return false;
		}
		
		Database.releaseConnection(conn);
		return true;
	}

	/**
	 * The value is a primitive boolean, so it needs no null check and only four arguments are
	 * checked.
	 */
	public static boolean table_update(String table, String field_key_name, String field_key_val, String field_update_name, boolean field_update_val) {
		if (table == null) {
			Log.error(logname, "table_update[bool]: table is null");
			return false;
		}
		if (field_key_name == null) {
			Log.error(logname, "table_update[bool]: keyname is null");
			return false;
		}
		if (field_key_val == null) {
			Log.error(logname, "table_update[bool]: keyval is null");
			return false;
		}
		if (field_update_name == null) {
			Log.error(logname, "table_update[bool]: fieldname is null");
			return false;
		}

		Connection conn = Database.getConnection();
		
		if (conn == null) {
			Log.error(logname, "table_update[bool] ("+table+"): failed to get database connection");
			return false;
		}
		
		try (PreparedStatement stmt_update = conn.prepareStatement(
				"UPDATE " + table + " SET " + field_update_name + "=? WHERE " + field_key_name + "=?")) {
			
			stmt_update.setBoolean(1, field_update_val);
			stmt_update.setString(2, field_key_val);
			stmt_update.executeUpdate();
			Log.info(logname, "Table update bool ["+table+"] done");			
		} catch (SQLException e) {
			Log.error(logname, "table_update bool ["+table+"]: query failed: ", e);
			Database.releaseConnection(conn);
			return false;
		}
		
		Database.releaseConnection(conn);
		return true;
	}

}
