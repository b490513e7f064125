/*
 * Maps HTTP methods onto an IListLookup. GET strips one leading slash, decodes the rest as the id
 * and writes one entry per line, or 404 when lookup gives null. PUT and DELETE need exactly two
 * path segments and answer 200 or 403 from add or remove. A ServiceFailure becomes 500. handle
 * returns true on every path, so a MountingHandler never passes these requests to its fallback.
 */
package de.syrivik.nanoweb.service;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.IRequest;
import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;

import java.io.IOException;
import java.net.URLDecoder;

/**
 * Serves an IListLookup: GET /id lists the entries one a line (the id is the rest of the path and
 * may hold slashes), PUT /id/item adds and DELETE /id/item removes an entry.
 */
public class RESTListLookupHandler implements IHandler {
	private final static String logname = "RESTListLookupHandler";

	IListLookup list;

	public RESTListLookupHandler(IListLookup _list) {
		list = _list;
	}

	public boolean handle(IRequest req) throws IOException {
		String method = req.getRequestMethod();

		try {
			if (method.equals("GET")) {
				String path = req.getPath();
				// Only one slash is removed and the id is not split: "/a%2Fb/c" gives the id
				// "a/b/c".
				if (path.startsWith("/"))
					path = path.substring(1);

				String entries[] = list.lookup(URLDecoder.decode(path, "UTF-8"));
				if (entries == null) {
					req.replyStatus(404, "NOT FOUND");
					return true;
				}
				req.replyStatus(200, "OK");
				req.replyHeader("Content-Type", "text/plain; charset=utf-8");
				for (String entry : entries)
					req.replyBody(entry + "\n");
			} else if (method.equals("PUT") || method.equals("DELETE")) {
				// split_path drops empty segments, so "/x//y/" counts as two.
				String segment[] = StrUtil.split_path(req.getPath());
				if (segment.length != 2) {
					req.replyStatus(404, "parameter count mismatch");
					return true;
				}
				String id = URLDecoder.decode(segment[0], "UTF-8");
				String item = URLDecoder.decode(segment[1], "UTF-8");

				// add and remove share the same two-segment check and decoding; a false result
				// means the list refused the change.
				if (method.equals("PUT") ? list.add(id, item) : list.remove(id, item))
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
