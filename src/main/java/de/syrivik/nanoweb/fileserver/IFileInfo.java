/*
 * Describes a servable file by three queries (MIME type, byte size and a content stream), each
 * able to throw an IOException.
 */
package de.syrivik.nanoweb.fileserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface IFileInfo {
	public String getMimeType() throws FileNotFoundException,IOException;
	public long getSize() throws FileNotFoundException,IOException;
	public InputStream getInputStream() throws FileNotFoundException,IOException;
}
