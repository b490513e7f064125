package de.syrivik.nanoweb.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * One HTTP request as the handlers see it, and the reply they give to it.
 */
public interface IRequest {
	public String getPath();
	public String getRequestMethod();
	public Properties getBodyParameters() throws UnsupportedEncodingException, IOException;
	public void setAttribute(String name, String value);

	public void replyStatus(int code, String status);
	public void replyHeader(String key, String value);
	public void replyBody(byte[] contents) throws IOException;
	public void replyBody(byte[] contents, int len) throws IOException;
	public void replyBody(String contents) throws IOException;
	public void replyFinish() throws IOException;
}
