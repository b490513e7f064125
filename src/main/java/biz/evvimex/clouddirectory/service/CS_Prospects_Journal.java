/*
 * Backend for DB_ListLookup that works on a user's journal. lookup returns one "id;ctime;message"
 * string per row, newest first. remove deletes one row by id, and add inserts a message.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CS_Prospects_Journal extends DB_ListLookup
   {
   public CS_Prospects_Journal()
      {
      logname = "CS_Prospects_Journal";
      }

   /**
    * Builds one line per row: id 7 with the message "a", line break, "b" gives "7;<ctime>;a\nb",
    * with a literal backslash-n.
    */
   public String[] db_lookup (Connection conn, String username) throws SQLException
      {
      try (PreparedStatement stmt = conn.prepareStatement("SELECT id, ctime, message FROM creditsuisse.prospect_users_journal WHERE username = ? ORDER BY ctime DESC"))
      {
      stmt.setString(1, username);
      ResultSet rs = stmt.executeQuery();

      StringBuffer ret = new StringBuffer();
      while (rs.next())
         {
         if (ret.length() > 0)
            ret.append("\n");
         ret.append(StrUtil.fixstr(rs.getString("id")));
         ret.append(";");
         ret.append(StrUtil.fixstr(rs.getString("ctime")));
         ret.append(";");
         String msg = StrUtil.fixstr(rs.getString("message"));
         // Escaping line breaks keeps each row on one line, so the split at the end yields one
         // element per row; trailing line breaks in a message are lost by split.
         String[]parts = msg.split("\n");
         for (int i = 0; i < parts.length; i++)
            {
            ret.append(parts[i]);
            if ((i+1) < parts.length)
               ret.append("\\n"); // escaped newline
            }
         }
      // With no rows, splitting "" gives an array holding one empty string.
      return ret.toString().split("\n");
      }
      }

   /**
    * attr is the row id, and a non-numeric value throws NumberFormatException. Returns true even
    * when no row matched the username and id.
    */
   public boolean db_remove (Connection conn, String username, String attr) throws SQLException
      {
      try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM creditsuisse.prospect_users_journal WHERE username = ? AND id = ?"))
      {
      stmt.setString(1, username);
      stmt.setInt(2, Integer.parseInt(attr));
      stmt.executeUpdate();
      return true;
      }
      }

   /**
    * Only username and message are given, so id and ctime are left to the database.
    */
   public boolean db_add (Connection conn, String username, String attr) throws SQLException
      {
      try (PreparedStatement stmt =
         conn.prepareStatement("INSERT INTO creditsuisse.prospect_users_journal (username, message) " +
                               "SELECT ?, ?"))
      {
      stmt.setString(1, username);
      stmt.setString(2, attr);
      stmt.executeUpdate();
      return true;
      }
      }
   }
