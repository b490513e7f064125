/*
 * Generates a new iOTP sheet for a user on request. An empty array from the generator, or any
 * exception it throws, is answered with FAIL. add and remove always return false, so nothing can
 * be changed through this mount.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.clouddirectory.db.Generate_iOTP_Sheet;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.IListLookup;
import de.syrivik.nanoweb.service.ServiceFailure;

///////////////////////////////////////////////////////////////
// Generate a new iOTP sheet manually
//
// returns the sheet itself in iOTP debug mode, otherwise OK or FAIL
///////////////////////////////////////////////////////////////

public class IOTP_Sheet_Create implements IListLookup
{
	private static final String logname = "IOTP_Sheet_Create";

	@Override
	public String[] lookup(String username) throws ServiceFailure
	{
		try
		{
			String[] iotp_sheet = (new Generate_iOTP_Sheet(username)).createSheet();
			if ( SiteConfig.debug_iOTP_generate() )
				return iotp_sheet;		// just return the sheet itself
			// In normal mode, a null returned by createSheet fails on .length. That
			// NullPointerException is caught below and also yields FAIL.
			return StrUtil.strToArray(
				iotp_sheet.length == 0 ? "FAIL" : "OK");
		} catch ( Exception e )
		{
			Log.error(logname,"Error in iOTP-Sheet-Create",e);
			return StrUtil.strToArray("FAIL");
		}
	}

	@Override
	public boolean add(String username, String property)
	{
		return false;
	}

	@Override
	public boolean remove(String username, String property)
	{
		return false;
	}
}
