/*
 * Read-only list lookup of the prospects assigned to an rm user. Each row gives
 * "prospect_username;assignment", newest assignment first. add and remove always return false and
 * make no change.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CS_Prospects_RM extends DB_ListLookup
   {
   public CS_Prospects_RM()
      {
      logname = "CS_Prospects_RM";
      }

   public String[] db_lookup (Connection conn, String username) throws SQLException
      {
      try (PreparedStatement stmt =
         conn.prepareStatement("SELECT * FROM creditsuisse.rm_prospect "
                               + "WHERE rm_username = ? "
                               + "ORDER BY assignment DESC"
                               + ""))
      {
      stmt.setString(1, username);
      ResultSet rs = stmt.executeQuery();

      StringBuffer ret = new StringBuffer();
      while (rs.next())
         {
         if (ret.length() > 0)
            ret.append("\n");
         ret.append(StrUtil.fixstr(rs.getString("prospect_username")));
         ret.append(";");
         ret.append(StrUtil.fixstr(rs.getString("assignment")));
         }

      // With no rows, the result is an array holding one empty string.
      return ret.toString().split("\n");
      }
      }

   public boolean db_remove (Connection conn,  String uid, String attr) throws SQLException
      {
      return false;
      }

   public boolean db_add (Connection conn, String uid, String attr) throws SQLException
      {
      return false;
      }
   }
