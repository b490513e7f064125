/*
 * Decides whether a sender may mail a receiver and finds the EAM address mapped to an ECU sender.
 * db_check passes listed unrestricted senders and asks the database function
 * clouddirectory.check_accessmap for all others. db_get_eam takes its own connection and returns
 * the receiver of the first matching accessmap_ecu_to_eam row, or null if there is none.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.service.DB_PairSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SenderAuthSet extends DB_PairSet
{
    public SenderAuthSet() { logname = "SenderAuthSet"; }

    @Override
    public boolean db_check(Connection db, String sender, String receiver) throws SQLException
    {
	// Unrestricted senders are passed without any query and logged at info level.
	for (int i=0; i<SiteConfig.unrestricted_senders.length; i++)
	{
	    if (sender.equals(SiteConfig.unrestricted_senders[i]))
	    {
		Log.info(logname,"["+sender+"=>"+receiver+"] admin sender");
		return true;
	    }
	}

	try (PreparedStatement ps = db.prepareStatement("SELECT clouddirectory.check_accessmap(?,?)")) {
	ps.setString(1,sender);
	ps.setString(2,receiver);
	ResultSet rs = ps.executeQuery();
	rs.next();
	return rs.getBoolean(1);
	}
    }

    public String db_get_eam(String sender) throws SQLException
    {
	Connection db = Database.getConnection();
	try (PreparedStatement ps = db.prepareStatement("SELECT * from creditsuisse.accessmap_ecu_to_eam where sender=?")) {
	ps.setString(1,sender);
	ResultSet rs = ps.executeQuery();
	if(rs.next())
		return rs.getString("receiver");
	else
		return null;
	} finally {
	// Releasing the connection in finally returns it even when the query throws.
	Database.releaseConnection(db);
	}
    }
}
