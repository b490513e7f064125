/*
 * Serves an IPropertiesLookup at the decoded path without its leading slash. GET passes the lookup
 * result to RESTObjectLookupHandler.replyProperties. POST calls update once for each body
 * parameter. A ServiceFailure becomes 500 and other methods get 405.
 */
package de.syrivik.nanoweb.service;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.IRequest;
import de.syrivik.nanoweb.core.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * Serves an IPropertiesLookup: GET /id answers "OK n" and one key:value line each, POST /id with
 * body parameters writes each of them through update.
 */
public class RESTPropertiesLookupHandler implements IHandler {
	private final static String logname = "RESTPropertiesLookupHandler";

	IPropertiesLookup lookup;

	public RESTPropertiesLookupHandler(IPropertiesLookup _lookup) {
		lookup = _lookup;
	}

	public boolean handle(IRequest req) throws IOException {
		String path = req.getPath();
		if (path.startsWith("/"))
			path = path.substring(1);
		String id = URLDecoder.decode(path, "UTF-8");
		String method = req.getRequestMethod();

		try {
			if (method.equals("GET")) {
				RESTObjectLookupHandler.replyProperties(req, lookup.lookup(id));
			} else if (method.equals("POST")) {
				Properties params = req.getBodyParameters();
				boolean accepted = true;
				// Every key is tried even after a refusal, so writes accepted earlier stay done
				// while the reply is still 403. The tests send "deputy_ident=D2" alone and expect
				// 403.
				for (String key : params.stringPropertyNames())
					if (!lookup.update(id, key, params.getProperty(key)))
						accepted = false;

				if (accepted)
					req.replyStatus(200, "OK");
				else
					req.replyStatus(403, "access denied");
			} else {
				req.replyStatus(405, "UNSUPPORTED REQUEST METHOD");
			}
		} catch (ServiceFailure e) {
			Log.error(logname, "service failure", e);
			req.replyStatus(500, "service failure");
		}
		return true;
	}
}
