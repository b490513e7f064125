/*
 * Builds the table of mount names and the REST handler that serves each one, so that a caller can
 * register every directory service at once through getMountEntries. Services that other classes
 * call directly, and handlers used by more than one mount, sit in static final fields and are
 * created once when the class loads. All other services and wrappers are created inside
 * getMountEntries. Each wrapper adapts a service to one request shape: list lookup, property
 * lookup, key/value pair set, three-value check or object lookup. Some entries also use a plain
 * file server or a service passed without a wrapper.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.SiteConfig;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.fileserver.FileServerHandler;
import de.syrivik.nanoweb.mount.MountEntry;
import de.syrivik.nanoweb.service.REST3TupleLookupHandler;
import de.syrivik.nanoweb.service.RESTListLookupHandler;
import de.syrivik.nanoweb.service.RESTObjectLookupHandler;
import de.syrivik.nanoweb.service.RESTPairSetHandler;
import de.syrivik.nanoweb.service.RESTPropertiesLookupHandler;

public class CloudDirectory
{
	/**
	 * A single instance is shared. It backs the userattr mount and is also handed to PamTokenAuth,
	 * so both work on the same attribute service object.
	 */
	static final UserAttributes		userattr		= new UserAttributes();
	static final SenderAuthSet		accessdb		= new SenderAuthSet();

	// services that need to be singletons, as other services keep a direct reference to them
	static final CS_Prospects_Journal	cs_prospects_journal	= new CS_Prospects_Journal();
	/**
	 * Mounted at cs-prospects. IOTP_Check also calls db_get on it directly to read a user's
	 * rm_username. The CS_Prospects(true) built for cs-prospects-confirmkey is a separate object.
	 */
	static final CS_Prospects		cs_prospects		= new CS_Prospects(false);
	/**
	 * IOTP_Check calls db_lookup on this same object to switch a user back to mOTP once the active
	 * sheet is used up. It is also the service behind the iotp-sheet-invalidate mount.
	 */
	static final IOTP_Sheet_Invalidate	iotp_sheet_invalidate	= new IOTP_Sheet_Invalidate();

	/**
	 * These handlers are built once. contacts_mail_handler is mounted under both addrbook and
	 * contacts-mail, so both names reach one AddressBook instance.
	 */
	static final IHandler	accessdb_handler		= new RESTPairSetHandler(accessdb);
	static final IHandler	contacts_mail_handler		= new RESTListLookupHandler(new AddressBook());
	static final IHandler	contacts_sharing_handler	= new RESTListLookupHandler(new Contacts_Sharing());
	static final IHandler	serverattr_handler		= new RESTPropertiesLookupHandler(new ServerAttributes());
	static final IHandler	tokenauth_handler		= new RESTPairSetHandler(new PamTokenAuth(userattr));
	static final IHandler	userattr_handler		= new RESTPropertiesLookupHandler(userattr);

	public static MountEntry[] getMountEntries()
	{
		// Each call returns a new array and builds new handler and service objects for the inline
		// entries. The static fields are the exception, so calling this twice shares only those.
		// cs-prospects-expire and cs-prospects-documents are passed in as they are, with no REST
		// wrapper around them.
		return	new MountEntry[] {
			new MountEntry("accessdb"	, accessdb_handler),
			new MountEntry("addrbook" 	, contacts_mail_handler),
			new MountEntry("contacts-mail", contacts_mail_handler),
				// contacts_sharing: for this user, list all identities he had shared his files with
			new MountEntry("contacts-sharing" 	, contacts_sharing_handler),
				// list global server properties
			new MountEntry("serverattr", serverattr_handler),
			new MountEntry("tokenauth"	, tokenauth_handler),
			new MountEntry("userattr"	, userattr_handler),
			new MountEntry("otp-send",
				new RESTListLookupHandler(new OTP_Send())),
			new MountEntry("iotp-sheet-create",
				new RESTListLookupHandler(new IOTP_Sheet_Create())),

			new MountEntry("otp-check", 
				new RESTPairSetHandler(new OTP_Check())),

				// iotp status info for user accounts. Also used for "iotp enabled" attribute
			new MountEntry("iotp-status",
				new RESTPropertiesLookupHandler(new IOTP_Status())),

				// check a sheet token
			new MountEntry("iotp-check",
				new REST3TupleLookupHandler(new IOTP_Check())),

				// activate a user sheet
			new MountEntry("iotp-sheet-activate",
				new REST3TupleLookupHandler(new IOTP_Sheet_Activate())),

				// invalidate a user sheet
				// this service is also used by IOTP_Check to invalidate a sheet that's
				// confirmed to be exhausted
			new MountEntry("iotp-sheet-invalidate",
				new RESTListLookupHandler(iotp_sheet_invalidate)),

				// user agreement
			new MountEntry("disclaimer",
				new FileServerHandler(SiteConfig.config_path + "/disclaimer")),

			new MountEntry("cs-assistants",
				new RESTListLookupHandler(new CS_Assistants())),

			new MountEntry("cs-collegues",
				new RESTListLookupHandler(new CS_Collegues())),

			new MountEntry("cs-deputies",
				new RESTPropertiesLookupHandler(new CS_Deputies())
				),
				
				// query/modify properties of a prospective customer
			new MountEntry("cs-prospects",
				new RESTObjectLookupHandler(cs_prospects)
				),
			new MountEntry("cs-prospects-confirmkey",
				new RESTObjectLookupHandler(new CS_Prospects(true))
				),
			new MountEntry("cs-prospects-journal",
				new RESTListLookupHandler(cs_prospects_journal)
				),				
			new MountEntry("cs-prospects-rm",
				new RESTListLookupHandler(new CS_Prospects_RM())
				),
			new MountEntry("cs-customer-eam",
				new RESTListLookupHandler(new CS_Customer_EAM())
				),
			new MountEntry("cs-prospects-expire",
				new CS_Prospects_Expire()
				),
			new MountEntry("cs-prospects-documents",
				new CS_Prospects_Documents(SiteConfig.getProspectDocroot())
				),
			new MountEntry("cs-users-norsa",
				new RESTListLookupHandler(new CS_UsersNoRSA())
				),
			new MountEntry("cs-assistants-search",
				new RESTListLookupHandler(new CS_AssistantSearch())
				),
			new MountEntry("cs-last-login",
				new RESTPropertiesLookupHandler(new CS_LastLogin())
				)

		};
	}
}
