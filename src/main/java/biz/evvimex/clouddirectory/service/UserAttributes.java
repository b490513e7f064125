/*
 * Reads and writes per-user attributes in the clouddirectory.users table, translating database
 * column names to dotted property keys. lookup obtains a connection from Database, delegates to
 * lookup_db and hands the connection back afterwards. lookup_db fetches the user's row and copies
 * each column through _map_str or _map_bool, so a NULL column leaves its key absent. update
 * accepts only three keys and writes them through Database.table_update, refusing any other. An
 * unknown user yields null rather than an exception, while SQL errors surface as ServiceFailure.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.clouddirectory.db.Database;
import biz.evvimex.clouddirectory.zimbra.ZimbraUserAttributes;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.service.IPropertiesLookup;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class UserAttributes implements IPropertiesLookup {

    private static final String logname = "UserAttributes";

    @Override
    public Properties lookup(String username) throws ServiceFailure {
	// A missing connection and an unknown user both reach the caller as null.
	Connection conn = Database.getConnection();
	if (conn == null) {
	    Log.error(logname, "lookup_db failed to get database connection");
	    return null;
	}

	try {
	    return lookup_db(username, conn);
	} finally {
	    Database.releaseConnection(conn);
	}
    }

    /**
     * A NULL column removes the key instead of storing it, so the result never holds a null value,
     * which Properties would reject.
     */
    private static void _map_str(Properties props, ResultSet rs, String attr_zimbra, String attr_db) throws SQLException {
	String value = rs.getString(attr_db);

	if (value == null) { // property not available
	  props.remove(attr_zimbra);
	} else {
	  props.setProperty(attr_zimbra, value);
	}
    }

    /**
     * Booleans become "YES" or "NO". A NULL column fails unboxing with NullPointerException,
     * which removes the key.
     */
    private static void _map_bool(Properties props, ResultSet rs, String attr_zimbra, String attr_db) throws SQLException {
	try {
	  boolean val = (Boolean) rs.getObject(attr_db);
	  props.setProperty(attr_zimbra, val ? "YES" : "NO");
	} catch (NullPointerException ex) {
	  Log.info(logname, "_map_bool(\"" + attr_zimbra + "\") null value ... clearing attribute");
	  props.remove(attr_zimbra);
	}
    }

    /**
     * Uses the caller's connection and leaves it open; the try-with-resources closes only the
     * prepared statement.
     */
    public Properties lookup_db(String username, Connection conn) throws ServiceFailure {
	try (PreparedStatement sql = conn.prepareStatement("SELECT * FROM clouddirectory.users WHERE username = ?")) {
	  sql.setString(1, username);
	  ResultSet rs = sql.executeQuery();
	  // Only the first matching row is read; any further rows with the same username are ignored.
	  if (!rs.next()) {
	    Log.warning(logname, "cant find user: " + username);
	    return null;
	  }

	  Log.info(logname, "fetched user: " + username + " " + rs.getString("firstname") + " " + rs.getString("lastname"));
	  Properties props = new Properties();

	  // props starts empty, so every key present afterwards came from a non-NULL column.
	  _map_str(props,  rs, "user.login",				"username");
	  _map_str(props,  rs, "user.firstname",				"firstname");
	  _map_str(props,  rs, "user.lastname",				"lastname");
	  _map_str(props,  rs, "user.email",					"email");
	  _map_str(props,  rs, "user.invalid-logins",			"invalid_logins");
	  _map_str(props,  rs, "user.class",				"class");
	  _map_str(props,  rs, "user.org_unit",			"org_unit");
	  _map_str(props,  rs, "user.last-login",			"last_login");
	  _map_str(props,  rs, "auth.method",			"auth_method");
	  _map_str(props,  rs, "auth.token.service",		"auth_token_service");
	  _map_str(props,  rs, "auth.otp",				"auth_otp");
	  _map_str(props,  rs, "auth.token.user-id",		"auth_token_user_id");
	  _map_str(props,  rs, "user.mobilephone",				"mobilephone");
	  _map_str(props,  rs, "user.locale",					"locale");
	  _map_str(props,  rs, ZimbraUserAttributes.attr_addressbook_type,			"zimbra_addressbook_type");
	  _map_bool(props, rs, ZimbraUserAttributes.attr_compose_edit_address,		"zimbra_compose_edit_address");

	  _map_str(props,  rs, ZimbraUserAttributes.attr_disclaimer_type,			"zimbra_disclaimer_type");
	  _map_str(props,  rs, ZimbraUserAttributes.attr_disclaimer_accepted,		"zimbra_disclaimer_accepted");

	  _map_str(props,  rs, ZimbraUserAttributes.attr_frontends,				"zimbra_frontends");

	  _map_bool(props, rs, ZimbraUserAttributes.attr_settings_notifications,		"zimbra_settings_notifications");
	  _map_bool(props, rs, ZimbraUserAttributes.attr_settings_spam,			"zimbra_settings_spam");

	  _map_bool(props, rs, ZimbraUserAttributes.attr_mailview_attachment_link,	"zimbra_mailview_attachment_link");
	  _map_bool(props, rs, ZimbraUserAttributes.attr_mailview_message_source,	"zimbra_mailview_message_source");
	  _map_bool(props, rs, ZimbraUserAttributes.attr_mailview_attachment_download,	"zimbra_mailview_attachment_download");
	  // Force-download goes through _map_str, so its stored value is passed on as is rather than
	  // turned into YES or NO like the neighbouring mailview flags.
	  _map_str(props,  rs, ZimbraUserAttributes.attr_mailview_attachment_force_download, "zimbra_mailview_attachment_force_download");

	  _map_bool(props, rs, ZimbraUserAttributes.attr_settings_add_personas,		"zimbra_settings_add_personas");
	  _map_bool(props, rs, ZimbraUserAttributes.attr_settings_reply_to,		"zimbra_settings_reply_to");

	  _map_str(props,  rs, "cs.pb.cu.cif",			"cs_pb_cu_cif");
	  _map_str(props,  rs, "cs.pb.cu.rm",			"cs_pb_cu_rm");
	  _map_str(props,  rs, "cs.employee.email",			"cs_email");

	  // Reads back the key set just above, so a NULL or empty cs_email column adds no
	  // licenseValidDaysLeft key; any non-empty value adds the day count from SiteConfig as a
	  // decimal string.
	  String cs_email = props.getProperty("cs.employee.email");
	  if (cs_email != null && !cs_email.isEmpty()) {
	    // only users with a cs e-mail get the license validity
    	    props.setProperty("licenseValidDaysLeft", String.valueOf(SiteConfig.licenseValidDaysLeft()));
	  }
	  
	  return props;

        } catch (SQLException ex) {
          Log.error(logname, "lookup_db", ex);
          throw new ServiceFailure("lookup_db failed: " + ex);
        }
    }

    /**
     * Writes one column of the row whose username column matches; update passes the boolean result
     * straight back.
     */
    private boolean _db_update_str(String username, String key, String value) {
	return Database.table_update("clouddirectory.users", "username", username, key, value);
    }

    @Override
    public boolean update(String username, String attrname, String attrval) throws ServiceFailure {

	// A null in any argument is logged and refused with false before any database access.
	if (username == null) {
	    Log.error(logname, "Key is NULL");
	    return false;
	}
	if (attrname == null) {
	    Log.error(logname, "Property is NULL");
	    return false;
	}
	if (attrval == null) {
	    Log.error(logname, "Value is NULL");
	    return false;
	}

	// Only these three property keys are writable; each is translated back to its column name, the
	// reverse of the mapping in lookup_db.
	if (attrname.equals(ZimbraUserAttributes.attr_disclaimer_accepted)) {
	    return _db_update_str(username, "zimbra_disclaimer_accepted", attrval);
	} else if (attrname.equals("auth.otp")) {
	    return _db_update_str(username, "auth_otp", attrval);
	} else if (attrname.equals("auth.token.user-id")) {
	    return _db_update_str(username, "auth_token_user_id", attrval);
	} else { // if property not in known list, don't do anything
	    Log.error(logname, "Refusing to write readonly or invalid user attribute: [" + username + "] \"" + attrname + "\" => \"" + attrval + "\"");
	    return false;
	}
    }
}
