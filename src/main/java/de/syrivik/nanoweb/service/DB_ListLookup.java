/*
 * Database-backed template mapping an id to a list of strings. lookup, add and remove each get a
 * connection from Database, call the matching db_ hook, release the connection and return the
 * hook's result; a SQLException is logged, the connection released, and the error rethrown as
 * ServiceFailure. Subclasses must implement db_lookup, while the add and remove hooks default to
 * logging an error and returning false, so the list is read-only unless they are overridden.
 */
package de.syrivik.nanoweb.service;

import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.Log;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DB_ListLookup implements IListLookup {

	protected String logname = "DB_ListLookup";

	public abstract String[] db_lookup(Connection conn, String id) throws SQLException;
	public boolean db_add(Connection conn, String id, String value) throws SQLException {
		Log.error(logname,"add operation not supported");
		return false;
	}
	public boolean db_remove(Connection conn, String id, String value) throws SQLException {
		Log.error(logname,"remove operation not supported");
		return false;
	}

	public boolean add(String id, String item) throws ServiceFailure {
		// A null id or item short-circuits to false without touching the database.
		if (id != null && item != null) {
			Connection conn = null;
			
			try {
				conn = Database.getConnection();
				boolean x = db_add(conn, id, item);
				Database.releaseConnection(conn);
				return x;
			} catch (SQLException e) {
				Log.error(logname, "SQL exception", e);
				Database.releaseConnection(conn);
				// Here the ServiceFailure message is the log name, not a fixed text.
				throw new ServiceFailure(logname, e);
			}
		}
		return false;
	}

	public boolean remove(String id, String item) throws ServiceFailure {
		if (id != null && item != null) {
			Connection conn = null;
			
			try {
				conn = Database.getConnection();
				boolean x = db_remove(conn, id, item);
				Database.releaseConnection(conn);
				return x;
			} catch (SQLException e) {
				Log.error(logname, "SQL exception", e);
				Database.releaseConnection(conn);
				throw new ServiceFailure(logname, e);
			}
		}
		return false;
	}

	public String[] lookup(String id) throws ServiceFailure {
		// A null id returns null rather than an empty array.
		if (id == null)
			return null;

		Connection conn = null;

		try {
			conn = Database.getConnection();
			String x[] = db_lookup(conn, id);
			Database.releaseConnection(conn);
			return x;
		} catch (SQLException e) {
			Log.error(logname,"SQL exception", e);
			Database.releaseConnection(conn);
			throw new ServiceFailure(logname,e);
		}
	}
}
