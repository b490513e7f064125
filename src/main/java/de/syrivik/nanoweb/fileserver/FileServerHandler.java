/*
 * Answers GET with the bytes of a file below root; any other method gets 405. The path is
 * URL-decoded, then refused with 404 if any segment is "..". Otherwise getFileInfo opens the file,
 * and status, type and length go out before the content, which is copied in 8 KiB blocks.
 */
package de.syrivik.nanoweb.fileserver;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.IRequest;
import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

/**
 * Serves the files under root on GET; the request path names the file.
 */
public class FileServerHandler implements IHandler {
	private static final String logname = "FileServerHandler";

	protected String root;

	public FileServerHandler(String root) {
		this.root = root;
	}

	public IFileInfo getFileInfo(String filename) throws FileNotFoundException, IOException {
		// Public and non-final, so a subclass can supply another IFileInfo; the request path
		// starts with "/", so "/a.txt" becomes root + "//a.txt".
		return new LocalFileInfo(root + "/" + filename);
	}

	public boolean handle(IRequest request) throws IOException {
		if (!request.getRequestMethod().equals("GET")) {
			request.replyStatus(405, "Method Not Allowed");
			return true;
		}

		String path = URLDecoder.decode(request.getPath(), "UTF-8");
		// Checked after decoding, so "%2e%2e" is caught as well.
		for (String segment : StrUtil.split_path(path))
			if (segment.equals("..")) {
				request.replyStatus(404, "Not Found");
				return true;
			}

		InputStream in = null;
		try {
			IFileInfo info = getFileInfo(path);
			in = info.getInputStream();
			request.replyStatus(200, "OK");
			request.replyHeader("Content-Type", info.getMimeType());
			request.replyHeader("Content-Length", Long.toString(info.getSize()));
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the copy.
			while ((n = in.read(buf)) > 0)
				request.replyBody(buf, n);
		} catch (FileNotFoundException e) {
			Log.warning(logname, "not found: " + path);
			request.replyStatus(404, "Not Found");
		} catch (IOException e) {
			Log.error(logname, "cannot serve: " + path, e);
			request.replyStatus(500, "Internal Server Error");
		} finally {
			// Closes the stream on every exit, including after a 404 or 500.
			if (in != null)
				in.close();
		}
		return true;
	}
}
