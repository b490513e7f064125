/*
 * Supplies a fixed set of server-wide properties: frontends "ajax" and login-form autocomplete
 * "NO", set once in the constructor. Every lookup returns that same Properties instance whatever
 * the username, and update refuses every write by returning false.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.zimbra.ZimbraServerAttributes;

import de.syrivik.nanoweb.service.IPropertiesLookup;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.util.Properties;

public class ServerAttributes implements IPropertiesLookup {

    Properties props = new Properties();

    public ServerAttributes() {
	props.setProperty(ZimbraServerAttributes.attr_frontends, "ajax");
	props.setProperty(ZimbraServerAttributes.attr_login_form_autocomplete, "NO");
    }

    @Override
    public Properties lookup(String username) throws ServiceFailure {
	return props;
    }

    @Override
    public boolean update(String username, String attrname, String attrval) throws ServiceFailure {
	return false;
    }

}
