/*
 * Keeps a user's list of assistants in one table. Lookups render each assistant as "First Last
 * <login>", and the remove and add calls delete or insert a single (user, assistant) pair.
 * Database errors are not caught here and reach the caller as SQLException.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CS_Assistants extends DB_ListLookup {
    public CS_Assistants() {
	// Set at construction, so the log name is already in place before any of the three calls runs.
	logname = "cs-assistants";
    }

    public String[] db_lookup(Connection con, String username) throws SQLException {
        PreparedStatement st = con.prepareStatement("select assistant_username,assistant_firstname,assistant_lastname from clouddirectory.assistants where username=?");
        st.setString(1, username);
        ResultSet rs = st.executeQuery();

        StringBuffer ret = new StringBuffer();
        while(rs.next()) {
            // Lines are joined with newlines and split again at the end; no rows gives a single
            // empty string.
            if(ret.length() > 0)
                ret.append("\n");
            ret.append(StrUtil.fixstr(rs.getString("assistant_firstname"))
                    +" "+ StrUtil.fixstr(rs.getString("assistant_lastname"))
                    +" <"+ StrUtil.fixstr(rs.getString("assistant_username")) +">");
        }
        return ret.toString().split("\n");
    }

    public boolean db_remove(Connection con, String parent, String key) throws SQLException {
        PreparedStatement st = con.prepareStatement("DELETE FROM clouddirectory.assistants WHERE username = ? AND assistant_username = ?");
        st.setString(1, parent);
        st.setString(2, key);
        st.executeUpdate();

        // True comes back once the delete has run, even when no pair matched and nothing was
        // removed.
        return true;
    }

    public boolean db_add(Connection con, String parent,String key) throws SQLException {
        PreparedStatement st = con.prepareStatement("INSERT INTO clouddirectory.assistants (username, assistant_username) SELECT ?, ?");
        st.setString(1, parent);
        st.setString(2, key);
        st.executeUpdate();

        // Returns true once the insert has run; a failed insert throws instead of returning false.
        return true;
    }
};
