/*
 * Maps HTTP requests on a path onto an object lookup service. handle strips one leading slash,
 * picks a handler by request method, and that handler URL-decodes the path as UTF-8 before calling
 * the service: POST updates, PUT creates, DELETE removes and GET reads a property set. Service
 * exceptions are logged and turned into 404, 403 or 500 replies, and unknown methods get 405.
 */
package de.syrivik.nanoweb.service;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.IRequest;
import de.syrivik.nanoweb.core.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

public class RESTObjectLookupHandler implements IHandler {
	/**
	 * Backend that all four request methods delegate to.
	 */
	IObjectLookup service;

	public RESTObjectLookupHandler(IObjectLookup service) {
		this.service = service;
	}

	private final static String logname = "RESTObjectLookupHandler";

	private void handle_post(IRequest request, String path)
			throws ServiceFailure, UnsupportedEncodingException, IOException {
		// URLDecoder also turns '+' into a space, so "a+b%2Fc" reaches the service as "a b/c".
		service.update(URLDecoder.decode(path, "UTF-8"), request.getBodyParameters());
		request.replyStatus(200, "OK");
	}

	private void handle_put(IRequest request, String path)
			throws ServiceFailure, UnsupportedEncodingException, IOException {
		// The service returns the name of the created entry, which goes back as the body of the
		// 201 reply.
		String lname = service.create(URLDecoder.decode(path, "UTF-8"), request.getBodyParameters());
		request.replyStatus(201, "OK");
		request.replyBody(lname);
	}

	private void handle_delete(IRequest request, String path)
			throws ServiceFailure, UnsupportedEncodingException, IOException {

		service.delete(URLDecoder.decode(path, "UTF-8"));

		request.replyStatus(200, "OK");
	}

	private void handle_get(IRequest request, String path)
			throws ServiceFailure, UnsupportedEncodingException, IOException {

		// A null result from the service becomes a 404 in replyProperties.
		replyProperties(request, service.get(URLDecoder.decode(path, "UTF-8")));
	}

	/**
	 * The GET reply of a property set, shared with RESTPropertiesLookupHandler.
	 */
	static void replyProperties(IRequest request, Properties props) throws IOException {
		if (props == null) {
			request.replyStatus(404, "NOT FOUND");
			return;
		}

		request.replyHeader("Content-Type", "text/plain; charset=utf-8");
		// The reason text carries the property count, so three properties give "OK 3".
		request.replyStatus(200, "OK " + props.size());

		// propertyNames also yields keys from the Properties defaults, one "key:value" line per
		// key.
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			request.replyBody(key + ":" + props.getProperty(key) + "\n");
		}
	}

	@Override
	public boolean handle(IRequest request) throws IOException {
		String path = request.getPath();
		// Only a single slash is removed, so "//x" reaches the service as "/x".
		if (path.startsWith("/"))
			path = path.substring(1);

		String method = request.getRequestMethod();

		try {
			// Method names are compared case-sensitively, so "get" falls through to 405.
			if (method.equals("POST"))
				handle_post(request, path);
			else if (method.equals("PUT"))
				handle_put(request, path);
			else if (method.equals("DELETE"))
				handle_delete(request, path);
			else if (method.equals("GET"))
				handle_get(request, path);
			else
				request.replyStatus(405, "UNSUPPORTED REQUEST METHOD");

		} catch (NotFoundException e) {
			// The specific NotFoundException and ForbiddenException cases are checked before the
			// general ServiceFailure handler.
			Log.error(logname, "object not found", e);
			request.replyStatus(404, "object not found");
		} catch (ForbiddenException e) {
			Log.error(logname, "access denied", e);
			request.replyStatus(403, "access denied");
		} catch (ServiceFailure e) {
			Log.error(logname, "service failure", e);
			request.replyStatus(500, "service failure");
		} catch (UnsupportedEncodingException e) {
			Log.error(logname, "unsupported encoding exception", e);
			request.replyStatus(500, "unsupported encoding exception");
		}

		// Returns true even after an error reply, since a reply has been sent in each branch.
		return true;
	}
}
