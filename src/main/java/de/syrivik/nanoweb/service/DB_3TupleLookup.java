/*
 * Template for a three-string check against the database: check answers false for any empty
 * argument without a query, otherwise borrows a connection from Database, delegates to the
 * subclass's db_check and releases the connection before returning.
 */
package de.syrivik.nanoweb.service;

import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DB_3TupleLookup implements I3TupleLookup {

	protected String logname = "DB_3TupleLookup";

	public abstract boolean db_check(Connection conn, String a, String b, String c) throws SQLException;

	public boolean check(String a, String b, String c) throws ServiceFailure {
		if (StrUtil.isEmpty(a) || StrUtil.isEmpty(b) || StrUtil.isEmpty(c))
			return false;

		Connection conn = null;

		try {
			conn = Database.getConnection();
			boolean x = db_check(conn, a, b, c);
			Database.releaseConnection(conn);
			return x;
		} catch (SQLException e) {
			Log.error(logname, "Query exception", e);
			Database.releaseConnection(conn);
			throw new ServiceFailure("Query failed", e);
		}
	}
}
