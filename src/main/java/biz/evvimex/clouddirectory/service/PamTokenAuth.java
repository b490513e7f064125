/*
 * Verifies a token through PAM. check reads the user's auth.token.service and auth.token.user-id
 * attributes and asks a Pam instance for that service to authenticate the token user with the
 * given value.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.service.IPairSet;
import de.syrivik.nanoweb.service.IPropertiesLookup;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.util.Properties;

import net.sf.jpam.Pam;

public class PamTokenAuth implements IPairSet
{
    IPropertiesLookup lookup;

    public PamTokenAuth(IPropertiesLookup lookup_)
    {
	lookup = lookup_;
    }

    @Override
    public boolean check(String username, String token_value) throws ServiceFailure
    {
	// A missing lookup service or an unknown user throws ServiceFailure, while a null token only
	// returns false.
	if(lookup == null)
	    throw(new ServiceFailure("no userattr lookup service"));

	Properties up = lookup.lookup(username);

	if(up == null)
	{
	    throw(new ServiceFailure("user \""+username+"\" not found"));
	}

	if(token_value == null)
	    return false;

	String token_service = up.getProperty("auth.token.service");
	String token_user    = up.getProperty("auth.token.user-id");

        Pam p = new Pam(token_service);
	return p.authenticateSuccessful(token_user,token_value);
    }
}
