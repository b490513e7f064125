package de.syrivik.nanoweb.service;

import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Read-only Properties lookup backed by the database. lookup obtains a connection, hands it to the
 * subclass's lookup_db and releases it in a finally block, so release happens however lookup_db
 * exits. update always refuses, logging the attempted id, key and value, and returns false. The
 * _map helpers copy single result columns into keys for subclasses.
 */
public abstract class DB_PropertiesLookup implements IPropertiesLookup {

	protected String logname;

	public DB_PropertiesLookup(String _logname) { logname = _logname; }

	protected abstract Properties lookup_db(String id, Connection conn) throws ServiceFailure;

	public boolean update(String id, String key, String value) throws ServiceFailure {
		Log.error(logname, "Refusing to write readonly or invalid property: [" + id
+ "] \"" + key + "\" => \"" + value + "\"");
		return false;
	}

	public Properties lookup(String id) throws ServiceFailure { 
		Connection conn = Database.getConnection();
		// A missing connection is reported by returning null, not by throwing ServiceFailure.
		if (conn == null) {
			Log.error(logname,"lookup_db failed to get database connection");
			return null;
		} else {
			try {
				return lookup_db(id, conn);
			} finally {
				Database.releaseConnection(conn);
			}
		}
	}

	protected void _map_str(Properties p, ResultSet rs, String key, String column) throws SQLException {
		String x = rs.getString(column);

		// A SQL NULL removes the key instead of leaving an old value in place.
		if (x == null) {
			p.remove(key);
		} else {
			p.setProperty(key, x);
		}
	}
	protected void _map_bool(Properties p, ResultSet rs, String key, String column)
throws SQLException {
		try {
			// A SQL NULL fails unboxing, so the key is removed.
			boolean x = (Boolean) rs.getObject(column);
			p.setProperty(key, x ? "YES" : "NO");
		} catch (NullPointerException e) {
			Log.info(logname, "_map_bool(\""+key+"\") null value ... clearing attribute");
			p.remove(key);
		}

	}
}
