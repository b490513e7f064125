/*
 * Decodes two path segments and passes them to IPairSet.check, replying 200 with "YES\n" or
 * "NO\n". A ServiceFailure gives 500. The request method is not checked.
 */
package de.syrivik.nanoweb.service;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.IRequest;
import de.syrivik.nanoweb.core.StrUtil;

import java.io.IOException;
import java.net.URLDecoder;

/**
 * GET /a/b answers YES or NO from IPairSet.check, as REST3TupleLookupHandler does for three values.
 */
public class RESTPairSetHandler implements IHandler {

	IPairSet pairs;

	public RESTPairSetHandler(IPairSet _pairs) {
		pairs = _pairs;
	}

	public boolean handle(IRequest req) throws IOException {
		String segment[] = StrUtil.split_path(req.getPath());

		if (segment.length != 2) {
			req.replyStatus(404, "parameter count mismatch");
			// Returning false after setting 404 lets a MountingHandler also pass the request to
			// its fallback.
			return false;
		}

		try {
			boolean found = pairs.check(
					URLDecoder.decode(segment[0], "UTF-8"),
					URLDecoder.decode(segment[1], "UTF-8"));
			req.replyStatus(200, "OK");
			req.replyBody(found ? "YES\n" : "NO\n");
		} catch (ServiceFailure e) {
			req.replyStatus(500, "service failure");
		}
		return true;
	}
}
