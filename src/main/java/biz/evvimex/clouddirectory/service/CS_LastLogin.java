/*
 * Tracks when each user last logged in. lookup_db returns the stored username and last_login_time
 * for a user, or null when no stamp exists, and update records a new stamp for the user given as
 * parent. Recording first counts existing rows, then either sets the time to the database's now()
 * or inserts a fresh row. Each helper takes and releases its own connection from Database, so the
 * existence check and the write run on different connections.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.service.DB_PropertiesLookup;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class CS_LastLogin extends DB_PropertiesLookup {

    public CS_LastLogin() {
        super("CS_LastLogin");
    }

    public Properties lookup_db(String entry, Connection con) throws ServiceFailure {
        try (PreparedStatement st = con.prepareStatement("SELECT * FROM creditsuisse.last_login_stamp WHERE username = ?")) {
            st.setString(1, entry);

            ResultSet rs = st.executeQuery();

            // An unknown user is logged as a warning and yields null, not an empty Properties.
            if(!rs.next()) {
                Log.warning(logname, "cant find user: "+entry);
                return null;
            }

            Properties p = new Properties();
	    _map_str (	p, rs, "username",		"username");
	    _map_str (	p, rs, "last_login_time",	"last_login_time");

            return p;
        }
        catch(SQLException e) {
	    Log.error(logname, "lookup_db", e);
            throw new ServiceFailure("lookup_db failed: "+e);
        }
    }

    public boolean update(String parent, String key, String value) throws ServiceFailure {
        Log.info(logname, "called update for last_login_time with username: " +parent);
        Connection c = null;

        // Updates when a stamp row exists, otherwise inserts.
        if ( existstLoginTimestamp(parent)) {
          try {
              c = Database.getConnection();
              // The time comes from the database clock via now(), so the key and value arguments
              // have no effect on what is stored.
              try (PreparedStatement st = c.prepareStatement("UPDATE creditsuisse.last_login_stamp set last_login_time=now() where username=?")) {
                st.setString(1, parent);
                st.executeUpdate();
              }
              return true;
          } catch(Exception ex) {
            Log.error(logname, "Error while updating last_login_time" +" for: " +parent +" - Exception: ", ex);
            Log.error(logname, "trying to insert for new username: " +parent);
            // If the update throws, an insert is tried instead; the insert takes a second
            // connection while this one is still held until the finally block runs.
            return insertLoginTimestamp(parent);
          } finally {
            Database.releaseConnection(c);
          }
        } else {
          return insertLoginTimestamp(parent);
        }
    }

    private boolean existstLoginTimestamp(String username) {
        Connection c = null;
          try {
              c = Database.getConnection();
              // count(*) always returns exactly one row, so the single next() lands on it; the
              // count is then compared as text.
              PreparedStatement st = c.prepareStatement("select count (*) from creditsuisse.last_login_stamp where username = ?");
              st.setString(1, username);
              ResultSet rs = st.executeQuery();
              rs.next();
              Log.info(logname, "select last_login_time rs.getString(1): " +rs.getString(1));
              // Only a count of 0 returns false and triggers an insert; errors also return false.
              if (!rs.getString(1).equals("0")) {
                return true;
              }
              return false;
          } catch(Exception ex) {
            Log.error(logname, "Error while selecting last_login_time" +" for:" +username +" - Exception: ", ex);
          } finally {
            Database.releaseConnection(c);
          }
          return false;
    }

    private boolean insertLoginTimestamp(String username) {
        Connection c = null;
          try {
              c = Database.getConnection();
              // With no column list, the values must match the table's column order: username
              // first, then the time.
              PreparedStatement st = c.prepareStatement("insert into creditsuisse.last_login_stamp values (?, now());");
              st.setString(1, username);
              st.executeUpdate();
              // True means the insert ran; any error is logged and yields false.
              return true;
          } catch(Exception ex) {
            Log.error(logname, "Error while inserting last_login_time" +" for:" +username +" - Exception: ", ex);
          } finally {
            Database.releaseConnection(c);
          }
          return false;
    }

};   // CS_LastLogin
