/*
 * Lists, for one sender, every receiver they have shared files with. Each receiver gives one line
 * in the form "Last, First <receiver>;org unit;role;folder". DISTINCT ON (receiver) keeps a single
 * row per receiver, so someone shared several folders appears once, with one of those folders.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

////////////////////////////////////////////////////////////////////////
// contacts_sharing: for this user, list all identities he had shared his files with

public class Contacts_Sharing extends DB_ListLookup
{
	@Override
	public String[] db_lookup(Connection conn,String sender) throws SQLException
	{
		logname = "contacts-sharing";

			// "DISTINCT ON" is PostgreSQL specific
		PreparedStatement stmt = conn.prepareStatement(
			"SELECT DISTINCT ON (receiver) folder, "+
				"receiver, receiver_firstname, receiver_lastname, receiver_org_unit, receiver_role, folder "+
			"FROM clouddirectory.accessmap_sharing "+
			"WHERE sender = ?");
		stmt.setString(1,sender);
		ResultSet result = stmt.executeQuery();
		StringBuffer list = new StringBuffer();
		while (result.next())
		{
			// The newline goes only between entries, so the buffer never ends with a separator
			// that split would have to deal with.
			if (list.length()>0)
				list.append("\n");

			list.append(
				StrUtil.fixstr(result.getString("receiver_lastname"))+", "+
				StrUtil.fixstr(result.getString("receiver_firstname"))+" <"+
				StrUtil.fixstr(result.getString("receiver"))+">;"+
				StrUtil.fixstr(result.getString("receiver_org_unit"))+";"+
				StrUtil.fixstr(result.getString("receiver_role"))+";"+
				StrUtil.fixstr(result.getString("folder"))
			);
		}
		// Splitting on newline gives one array element per receiver. With no matching rows the
		// buffer is empty, and the result is a one-element array holding an empty string, not an
		// empty array.
		return list.toString().split("\n");
	}
}
