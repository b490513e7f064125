/*
 * Lists the access-map rows where the given user is the sender, one text line per row naming the
 * receiver with org unit, role and folder. Adding and removing through this lookup always return
 * false and change nothing.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.DB_ListLookup;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddressBook extends DB_ListLookup {
    public String[] db_lookup(Connection con, String username) throws SQLException {
        logname = "contacts";
        StringBuffer ret = new StringBuffer();

        PreparedStatement st = con.prepareStatement("SELECT folder, receiver, receiver_firstname, receiver_lastname, receiver_org_unit, receiver_role, folder FROM clouddirectory.accessmap WHERE sender = ?");

        st.setString(1, username);

        ResultSet rs = st.executeQuery();

        while(rs.next()) {
            // A newline goes before every row but the first, so the final split gives one element
            // per row; with no rows the result is a one-element array holding an empty string.
            if(ret.length() > 0)
                ret.append("\n");
            // Each line has the form "Last, First <receiver>;unit;role;folder": the name, the
            // receiver login in angle brackets, then three semicolon-separated fields.
            ret.append(
                StrUtil.fixstr(rs.getString("receiver_lastname")) + ", " + StrUtil.fixstr(rs.getString("receiver_firstname")) + " <" + StrUtil.fixstr(rs.getString("receiver")) +
                ">;" + StrUtil.fixstr(rs.getString("receiver_org_unit")) + ";" + StrUtil.fixstr(rs.getString("receiver_role")) + ";" + StrUtil.fixstr(rs.getString("folder")));
        }//end while
        return ret.toString().split("\n");
    }//end db_lookup

    public boolean remove(String key,String value) throws ServiceFailure
    {
        return false;
    }
 
    public boolean add(String key,String value) throws ServiceFailure
    {
        return false;
    }

};
/* EOF */
