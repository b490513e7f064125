package de.syrivik.nanoweb.service;

import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.Log;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Template for database-backed create, read, update and delete on objects held as Properties. Each
 * public operation obtains a connection via Database.getConnX, runs the subclass hook, and
 * releases the connection on success and on both caught exception types. A ServiceFailure from a
 * hook passes through unchanged, while a SQLException is logged under logname and wrapped in a new
 * ServiceFailure. The protected _map helpers copy one ResultSet column into one Properties key for
 * subclass hooks.
 */
public abstract class DB_ObjectLookup implements IObjectLookup {

	/**
	 * Tag used for every log entry this class writes; set once by the constructor.
	 */
	protected String logname;

	public DB_ObjectLookup(String _logname) { logname = _logname; }

	protected abstract Properties db_get(Connection conn, String id) throws ServiceFailure,SQLException;
	protected abstract void db_update(Connection conn, String id, Properties data) throws ServiceFailure,SQLException;
	protected abstract String db_create(Connection conn, String id, Properties data) throws ServiceFailure,SQLException;
	protected abstract void db_delete(Connection conn, String id) throws ServiceFailure,SQLException;

	public Properties get(String id) throws ServiceFailure {
		// The connection is obtained outside the try, so only exceptions from the hook reach the
		// release handlers.
		Connection conn = Database.getConnX();
		try {
			Properties x = db_get(conn, id);
			Database.releaseConnection(conn);
			return x;
		} catch (ServiceFailure e) {
			// Caught separately so a hook's own ServiceFailure is not rewrapped; the connection is
			// still released before rethrowing.
			Database.releaseConnection(conn);
			throw e;
		} catch (SQLException e) {
			Database.releaseConnection(conn);
			Log.error(logname,"SQL Error",e);
			throw new ServiceFailure("SQL Error",e);
		}
	}

	public void update(String id, Properties data) throws ServiceFailure {
		Connection conn = Database.getConnX();
		try {
			db_update(conn, id, data);
			Database.releaseConnection(conn);
		} catch (ServiceFailure e) {
			Database.releaseConnection(conn);
			throw e;
		} catch (SQLException e) {
			Database.releaseConnection(conn);
			Log.error(logname,"SQL Error",e);
			throw new ServiceFailure("SQL Error",e);
		}
	}

	public String create(String id, Properties data) throws ServiceFailure {
		Connection conn = Database.getConnX();
		try {
			String x = db_create(conn, id, data);
			Database.releaseConnection(conn);
			return x;
		} catch (ServiceFailure e) {
			Database.releaseConnection(conn);
			throw e;
		} catch (SQLException e) {
			Database.releaseConnection(conn);
			Log.error(logname,"SQL Error",e);
			throw new ServiceFailure("SQL Error",e);
		}
	}

	public void delete(String id) throws ServiceFailure {
		Connection conn = Database.getConnX();
		try {
			db_delete(conn, id);
			Database.releaseConnection(conn);
		} catch (ServiceFailure e) {
			Database.releaseConnection(conn);
			throw e;
		} catch (SQLException e) {
			Database.releaseConnection(conn);
			Log.error(logname,"SQL Error",e);
			throw new ServiceFailure("SQL Error",e);
		}
	}

	// FIXME: find a better place !
	
	protected void _map_str(Properties p, ResultSet rs, String key, String column) throws SQLException {
		// A SQL NULL removes the key, so a reused Properties never keeps a stale value.
		String x = rs.getString(column);

		if (x == null) {
			p.remove(key);
		} else {
			p.setProperty(key, x);
		}
	}

	protected void _map_str_encoded(Properties p, ResultSet rs, String key, String
column) throws SQLException {
		try {
			String x = rs.getString(column);
			if (x == null) {
				p.remove(key);
			} else {
				// Non-null values are stored URL-encoded as UTF-8, e.g. "a b&c" becomes "a+b%26c".
				p.setProperty(key, URLEncoder.encode(x,"UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch is not expected; if it is reached,
			// the key keeps its previous value.
			Log.error(logname,"Error while encoding prospect");
		}
	}

	protected void _map_bool(Properties p, ResultSet rs, String key, String column)
throws SQLException {
		// A SQL NULL fails unboxing, so the key is removed.
		try {
			// getObject must yield a Boolean here; true is stored as "YES" and false as "NO", and
			// a value of another type throws ClassCastException, which is not caught.
			boolean x = (Boolean) rs.getObject(column);
			p.setProperty(key, x ? "YES" : "NO");
		} catch (NullPointerException e) {
			Log.info(logname, "_map_bool(\""+key+"\") null value ... clearing attribute");
			p.remove(key);
		}

	}

}
