package de.syrivik.nanoweb.service;

import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Template for a two-string check against the database: empty arguments give false without a
 * query, otherwise a connection from Database goes to the subclass's db_check and is released
 * before the result returns.
 */
public abstract class DB_PairSet implements IPairSet {

	protected String logname = "DB_PairSet";

	public abstract boolean db_check(Connection conn, String a, String b) throws SQLException;

	public boolean check(String a, String b) throws ServiceFailure {
		if (StrUtil.isEmpty(a) || StrUtil.isEmpty(b))
			return false;

		Connection conn = null;

		try {
			conn = Database.getConnection();
			boolean x = db_check(conn, a, b);
			Database.releaseConnection(conn);
			return x;
		} catch (SQLException e) {
			// SQL errors are logged, the connection is released, and the failure is rethrown as
			// ServiceFailure.
			Log.error(logname, "Query exception", e);
			Database.releaseConnection(conn);
			throw new ServiceFailure("Query failed", e);
		}
	}
}
