/*
 * Lists a user's colleagues from the colleagues table, one "First Last <login>" line per row.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CS_Collegues extends DB_ListLookup {
    public String[] db_lookup(Connection con, String username) throws SQLException {
        // The log name is assigned here on every lookup instead of in a constructor.
        logname = "cs-collegues";

        PreparedStatement st = con.prepareStatement("SELECT collegue_username, collegue_firstname, collegue_lastname FROM creditsuisse.employee_collegues WHERE username = ?");
        st.setString(1, username);

        ResultSet rs = st.executeQuery();

        StringBuffer ret = new StringBuffer();
        while(rs.next()) {
            // No rows yields a one-element array holding an empty string, not an empty array.
            if(ret.length() > 0)
                ret.append("\n");
            ret.append(StrUtil.fixstr(rs.getString("collegue_firstname"))+
                    " "+ StrUtil.fixstr(rs.getString("collegue_lastname"))+
                    " <"+ StrUtil.fixstr(rs.getString("collegue_username")) +">");
        }

        return ret.toString().split("\n");
    }

};
