/*
 * Names the asset managers linked to a customer login, one "First Last" line per matching row,
 * with no login in the line. Adding and removing through this lookup always return false and never
 * touch the database.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CS_Customer_EAM extends DB_ListLookup {
    public CS_Customer_EAM() {
	logname = "CS_Customer_EAM";
    }

    public String[] db_lookup(Connection con, String username) throws SQLException {
      // SELECT * fetches every column, but only the two name columns are read from each row.
      PreparedStatement st = con.prepareStatement("SELECT * FROM creditsuisse.eam_customer WHERE customer_username = ?");
      st.setString(1, username);
      ResultSet rs = st.executeQuery();

      StringBuffer ret = new StringBuffer();
      while(rs.next()) {
         if(ret.length() > 0)
            ret.append("\n");
         ret.append(StrUtil.fixstr(rs.getString("eam_firstname")) +" "+ StrUtil.fixstr(rs.getString("eam_lastname")));
      }
      return ret.toString().split("\n");
   }

   public boolean db_remove(Connection con, String parent, String key) throws SQLException
   {
        return false;
   }

   public boolean db_add(Connection con, String parent,String key) throws SQLException
   {
        return false;
   }

};
