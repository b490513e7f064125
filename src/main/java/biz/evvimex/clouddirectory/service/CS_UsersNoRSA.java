/*
 * Lists every row of users_no_rsa as "firstname;lastname;<username>". The username argument is
 * ignored, so every caller gets the same list.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CS_UsersNoRSA extends DB_ListLookup
   {
   public String[] db_lookup (Connection conn, String username) throws SQLException
      {
      // logname is set on each lookup rather than in a constructor, so until the first lookup it
      // keeps the base class value.
      logname = "CS-UserNoRSA";
      try (PreparedStatement stmt = conn.prepareStatement("SELECT username, firstname, lastname FROM creditsuisse.users_no_rsa"))
      {
      ResultSet rs = stmt.executeQuery();
      StringBuffer ret = new StringBuffer();
      while (rs.next())
         {
         if (ret.length() > 0)
            ret.append("\n");
         // First name Ann, last name Lee and username alee give "Ann;Lee;<alee>".
         ret.append(StrUtil.fixstr(rs.getString("firstname")) + ";" +
                    StrUtil.fixstr(rs.getString("lastname"))  + ";" +
                    "<" + StrUtil.fixstr(rs.getString("username")) + ">"
                   );
         }
      // With no rows, the result is an array holding one empty string.
      return ret.toString().split("\n");
      }
      }
   }
