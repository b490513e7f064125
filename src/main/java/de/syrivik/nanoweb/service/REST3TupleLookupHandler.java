/*
 * Exposes an I3TupleLookup over HTTP: the request path must split into exactly three segments,
 * which are URL-decoded and checked, and the answer is a 200 reply with body YES or NO.
 */
package de.syrivik.nanoweb.service;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.IRequest;
import de.syrivik.nanoweb.core.StrUtil;

import java.io.IOException;
import java.net.URLDecoder;

public class REST3TupleLookupHandler implements IHandler {

	I3TupleLookup tuple;

	public boolean handle(IRequest req) throws IOException {
		String segment[] = StrUtil.split_path(req.getPath());

		// A wrong segment count replies 404 and returns false; every other path returns true after
		// replying.
		if (segment.length < 3) {
			req.replyStatus(404,"parameter missing");
			return false;
		}
		if (segment.length > 3) {
			req.replyStatus(404,"too many paramters");
			return false;
		}

		try {
			// Decoding happens after splitting, so "a%2Fb" stays one segment and becomes "a/b".
			if (tuple.check(
					URLDecoder.decode(segment[0],"UTF-8"),
					URLDecoder.decode(segment[1],"UTF-8"),
					URLDecoder.decode(segment[2],"UTF-8")
			)) {
				req.replyStatus(200,"OK");
				req.replyBody("YES\n");
			} else {
				req.replyStatus(200,"OK");
				req.replyBody("NO\n");
			}
		} catch (ServiceFailure e) {
			// A lookup failure replies 500 without a body.
			req.replyStatus(500,"service failure");
		}
		return true;
	}

	public REST3TupleLookupHandler(I3TupleLookup _tuple) {
		tuple = _tuple;
	}
}
