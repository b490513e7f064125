/*
 * Reads and writes an employee's deputy record as properties. lookup_db maps the first row for a
 * username to four properties, returning null when no row exists and wrapping SQL errors in
 * ServiceFailure. update accepts only a new deputy_username, and only after a check on a separate
 * connection from Database shows that the proposed deputy is not among the employee's assistants;
 * every other write is logged and refused.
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

public class CS_Deputies extends DB_PropertiesLookup {

    public CS_Deputies() {
	super("CS_Deputies");
    }

    public Properties lookup_db(String entry, Connection con) throws ServiceFailure {
        try (PreparedStatement st = con.prepareStatement("SELECT * FROM creditsuisse.employee_deputies WHERE username = ?")) {
            st.setString(1, entry);

            ResultSet rs = st.executeQuery();

            if(!rs.next()) {
                Log.warning(logname, "cant find user: "+entry);
                return null;
            }

            Properties p = new Properties();
	    _map_str (	p, rs, "username",		"username");
	    _map_str (	p, rs, "deputy_username",	"deputy_username");
            _map_str (p, rs, "deputy_ident",            "deputy_ident");
            // deputy_valid is mapped with _map_bool, while the other three fields use _map_str.
            _map_bool (p, rs, "deputy_valid",           "deputy_valid");

            return p;
        }
        catch(SQLException e) {
	    Log.error(logname, "lookup_db", e);
            throw new ServiceFailure("lookup_db failed: "+e);
        }
    }

    /**
     * The write targets the deputies row whose username equals parent; because the key test comes
     * first, the validateDeputy query runs only for deputy_username.
     */
    public boolean update(String parent, String key, String value) throws ServiceFailure {
        /**
            Permit only certain writes.
        */
        if ( key.equals("deputy_username") && validateDeputy(parent, value)) {
            return Database.table_update ("creditsuisse.employee_deputies",	"username",  parent, key, value);
        } else {
            Log.error ( logname,
                        "Refusing to write readonly or invalid deputies attribute: [" + parent + "] \"" + key + "\" => \"" + value +"\"");
            return false;
        }
    }

    private boolean validateDeputy(String employee, String deputy) {
        Connection c = null;
          try {
              c = Database.getConnection();
              PreparedStatement st = c.prepareStatement("select * from clouddirectory.assistants where username=? AND assistant_username=?");
              st.setString(1, employee);
              st.setString(2, deputy);
              ResultSet rs = st.executeQuery();
              // No matching assistant row means the deputy passes; finding the pair means the
              // deputy is also that employee's assistant, so the write is refused.
              if(!rs.next()) {
                return true;
              }
              Log.error(logname, "Deputy veryfication failed :" + deputy +"for RM : " +employee);
              return false;
          } catch(Exception ex) {
            // Any failure, including failing to get a connection, falls through to return false
            // and refuses the write.
            Log.error(logname, "Error while validating deputy" +" :" +deputy +"for RM : " +employee);
          } finally {
            Database.releaseConnection(c);
          }
          return false;
    }

};   // CS_Deputies
