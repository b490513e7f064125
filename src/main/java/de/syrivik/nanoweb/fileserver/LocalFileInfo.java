/*
 * Serves a file from the local filesystem by path: the MIME type comes from the file name via
 * MimeTypes, while size and stream come from the file itself.
 */
package de.syrivik.nanoweb.fileserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalFileInfo implements IFileInfo {

	private String fn;

	public LocalFileInfo(String fn) { this.fn = fn; }

	public String getMimeType() throws FileNotFoundException,IOException {
		return MimeTypes.getMimeType(fn);
	}

	public long getSize() throws FileNotFoundException,IOException {
		File fd = new File(fn);
		// File.length() returns 0 for a missing path instead of throwing.
		return fd.length();
	}

	public FileInputStream getInputStream() throws FileNotFoundException,IOException {
		// Each call opens a new stream, which the caller must close.
		return new FileInputStream(fn);
	}

}
