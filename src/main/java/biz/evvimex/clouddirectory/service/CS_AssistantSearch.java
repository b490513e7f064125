/*
 * Pages through employees that are not closed and match a name or login fragment, returning one
 * "First Last <login>" line each. Malformed slash-separated params are logged and answered with
 * null instead of a list. Only employees in an org unit of type 1 whose ident starts with the same
 * character as the org unit of the employee named in the params, or in a unit of type 7, are
 * considered.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CS_AssistantSearch extends DB_ListLookup {

    public String[] db_lookup(Connection con, String params) throws SQLException {
        logname = "cs-assistants-search";
        // The expected layout is ident/pattern/offset/limit; for example "ab12/smi/40/20" searches
        // for "smi" and returns rows 41 to 60, and any parts after the fourth are ignored.
        String[] st_params = params.split("/");
        StringBuffer ret = new StringBuffer();
        int start_pos;
        int num_elements;

        if(st_params.length < 4) {
            Log.error(logname, "Too few parameters: \"" + params + "\"");
            return null;
        }

        PreparedStatement st = con.prepareStatement(
                "SELECT username, firstname, lastname from creditsuisse.employee where closed='false' AND (org_unit_id in ((" +
                "select id from creditsuisse.org_unit where type_id=1 and ident LIKE (" +
                "SELECT SUBSTR(ident,1,1)|| '%' \"InstPart\" from creditsuisse.org_unit where id in (select org_unit_id from creditsuisse.employee where ident=?) " +
                ") AND ((firstname||' '||lastname ILIKE ?) OR username ILIKE ?)) union    select id from creditsuisse.org_unit where type_id=7 AND ((firstname||' '||lastname ILIKE ?) OR username ILIKE ?) )) LIMIT ? OFFSET ?");

        try {
                num_elements= Integer.parseInt(st_params[3]);
                // An empty or non-numeric part makes parseInt throw, which is caught below and
                // ends the call with null.
                start_pos   = Integer.parseInt(st_params[2]);
        }
        catch(RuntimeException e) {
                Log.error(logname, "Broken range parameters: \"" + params + "\"");
                return null;
        }

        try {
            // Only the part before the first '@' is used as the employee ident.
            st.setString(1, st_params[0].split("@")[0]);
        }
        catch(RuntimeException e) {
                Log.error(logname, "broken RM ident parameter: \"" + params + "\"");
                return null;
        }

        try {
            // The same pattern, wrapped in % wildcards, fills all four slots, so it matches
            // anywhere in "first last" or in the login, case-insensitively through ILIKE.
            st.setString(2, "%" + st_params[1] + "%");
            st.setString(3, "%" + st_params[1] + "%");
            st.setString(4, "%" + st_params[1] + "%");
            st.setString(5, "%" + st_params[1] + "%");
        }
        catch(RuntimeException e) {
            Log.error(logname, "broken username pattern parameter: \"" + params + "\"");
            return null;
        }

        st.setInt(6, num_elements);    // LIMIT
        st.setInt(7, start_pos);       // OFFSET

        ResultSet rs = st.executeQuery();

        while(rs.next()) {
            if(ret.length() > 0)
                ret.append("\n");
            ret.append(
                StrUtil.fixstr(rs.getString("firstname")) + " " + StrUtil.fixstr(rs.getString("lastname")) + " <" + StrUtil.fixstr(rs.getString("username")) +
                ">");
        }

        return ret.toString().split("\n");
    }

};   // EOF
