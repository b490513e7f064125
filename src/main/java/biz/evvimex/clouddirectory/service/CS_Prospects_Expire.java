/*
 * Handles a GET request that expires prospects. For each row of prospect_expired it writes the
 * username to the reply body, one per line, sets the prospect's state to "expired" and triggers
 * its close through cs_prospects. A method other than GET returns false. Every other outcome
 * returns true, including a missing database connection or an exception partway through, and rows
 * handled before the error keep their changes.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.IRequest;
import de.syrivik.nanoweb.core.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CS_Prospects_Expire implements IHandler
   {
   public static final String logname = "CS_Prospects_Expire";

   public boolean handle (IRequest req)
      {
      Log.debug(logname, "Expire service running");

      if (!"GET".equals(req.getRequestMethod()))
         {
         Log.warning(logname, "unsupported request method: " + req.getRequestMethod());
         return false;
         }

      Connection conn = Database.getConnection();
      try { if (conn == null)
               {
               Log.error(logname, "Failed to retrieve database connection");
               return true;
               }

            // Each row is handled fully before the next one, so an SQLException or IOException
            // stops the loop and leaves the remaining rows for a later run.
            try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM creditsuisse.prospect_expired")) {
            ResultSet rs = stmt.executeQuery();

            while (rs.next())
               {
               String id = rs.getString("id");
               String username = rs.getString("username");
               Log.debug(logname, "Expired user: id=" + id + " username=" + username);

               req.replyBody(username + "\n");
               // The state is written before triggerClose is called for the same user.
               CloudDirectory.cs_prospects.write(username, "state", "expired");
               CloudDirectory.cs_prospects.triggerClose(username);
               }
            }
            } catch (SQLException e) {
               Log.error(logname, "Database exception", e);
            } catch (IOException e) {
               Log.error(logname, "IO Exception", e);
            } finally {
               Database.releaseConnection(conn);
            }

      return true;
      }
   }
