/*
 * Holds one HTTP request and writes its reply. Parsing code fills the headers through addHeader
 * and the attributes through setMethod, setProtocol and setLocation. The getters read those keys
 * back, with defaults where a value is missing. getBodyParameters reads the form body from the
 * reader, up to the Content-Length. On the reply side, the status and headers are buffered and
 * sent once, at the first replyBody or at replyFinish. So replyStatus and replyHeader must come
 * before any body write.
 */
package de.syrivik.nanoweb.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class Request implements IRequest {
    // HTTP request headers
    public Properties headers = new Properties();

    // request attributes, including pathinfo
    public Properties attributes = new Properties();

    public BufferedReader reader;
    public OutputStream output;
    
    /**
     * Encodes the status line, the header block and String bodies of the reply.
     */
    public String charset = "UTF-8";
    
    public Request(BufferedReader the_reader, OutputStream the_output) {
    	reader = the_reader;
    	output = the_output;
    }
    
    public String getURI() {
    	return attributes.getProperty("URI");
    }
    
    public String getVirtualHost() {
    	return headers.getProperty("Host");
    }
    
    public String getPath() {
    	return attributes.getProperty("URL-Path");
    }
    
    public String getRoot() {
    	String ret = attributes.getProperty("URL-Root");
        // A missing or empty root falls back to "/".
        if (ret==null || ret.equals("")) {
        	ret = "/";
        }
        return ret;    	
    }
    
    public String getProtocol() {
    	String ret = attributes.getProperty("Protocol");
        // Defaults to HTTP/1.0, and this value also starts the reply status line.
        if (ret==null || ret.equals("")) {
        	ret = "HTTP/1.0";
        }
        return ret;        
    }
    
    public String getRequestMethod() {
    	String ret = attributes.getProperty("Method");
        if (ret==null)
            return "";
        
        // Uppercased here as well, since setAttribute stores values as given.
        return ret.toUpperCase();
    }
    
    public Properties getHeaders() {
    	return headers;
    }
    
    public long getContentLength() {
		String lenstr = headers.getProperty("Content-Length");
		// Returns -1 when the header is missing or unparsable, such as "12a". Callers treat -1 as
		// "no length".
		if (StrUtil.isEmpty(lenstr))
    		return -1;
		
		try {
			return Long.parseLong(lenstr.trim());
		} catch (NumberFormatException e) {
			return -1;
		}    	
    }
    
    public Properties getAttributes() {
    	return attributes;
    }

    public String getAttribute(String name) {
        return attributes.getProperty(name);
    }
    
    public void setAttribute(String name, String value) {
        if (name == null)
            return;

        attributes.setProperty(name, value);
    }
    
    public Properties getURLParameters() throws UnsupportedEncodingException {
        return getURLParameters("UTF-8");
    }
    
    public Properties getURLParameters(String encoding) throws UnsupportedEncodingException {
    	return StrUtil.decodeURLParameters(getAttribute("URL-Query"), encoding);
    }
    
    public Properties getBodyParameters() throws UnsupportedEncodingException, IOException {
		long len = getContentLength();
		// Rejects both the -1 sentinel and a zero length.
		if (len < 1) {
			throw new IOException("missing Content-Length header");
		}    	
		// Keeps the int casts below from overflowing.
		if (len > Integer.MAX_VALUE) {
			throw new IOException("invalid Content-Length header");
		}
		
		StringBuilder body = new StringBuilder();
		// The buffer is capped at 4096 chars. A length of 10000 is read as chunks of 4096, 4096
		// and 1808.
		char[] buf = new char[(int) Math.min(len, 4096)];
		long remaining = len;
		while (remaining > 0) {
			int n = reader.read(buf, 0, (int) Math.min(remaining, buf.length));
			// At end of stream the loop stops early, and whatever was read is still decoded.
			if (n < 0) {
				break;
			}
			body.append(buf, 0, n);
			remaining -= n;
		}
		
		return StrUtil.decodeURLParameters(body.toString(), "UTF-8");
    }
    
    public void addHeader(String name, String value) {
        if (name == null)
            return;

        // Trims both parts and stores a null value as an empty string. A repeated name overwrites
        // the earlier value.
        headers.setProperty(name.trim(), (value == null) ? "" : value.trim());
    }

    public void setProtocol(String protocol) {
        if (protocol == null)
            protocol = "HTTP/1.0";

        setAttribute("Protocol", protocol);
    }

    public boolean setMethod(String method) {
        if (method == null)
            return false;

        method = method.toUpperCase();

        // Only these seven methods are accepted. Any other method returns false and leaves Method
        // unset.
        if (method.equals("GET") || 
        	method.equals("POST") ||
       	 	method.equals("HEAD") || 
			method.equals("PUT") ||
			method.equals("DELETE") || 
			method.equals("OPTIONS") ||
			method.equals("CONNECT")) {
            setAttribute("Method", method);
            return true;
        }

        return false;
    }

    /**
     * For "/a/b?x=1#top", URI is the whole string, URL-Anchor is "top", URL-Path is "/a/b" and
     * URL-Query is "x=1". With "/p?a?b", only "a" becomes the query.
     */
    public void setLocation(String location) {
        setAttribute("URI", location);

        String[] tmp = location.split("#");

        if (tmp.length > 1)
            setAttribute("URL-Anchor", tmp[1]);

        tmp = tmp[0].split("\\?");
        setAttribute("URL-Path", tmp[0]);

        if (tmp.length > 1)
            setAttribute("URL-Query", tmp[1]);
    }
    
    /*
       reply
       ------------------------------------------------------------------------------------------------------
    */

    private int    reply_status_code = 200;
    /**
     * With the defaults, the status line is "HTTP/1.0 200 " followed by CRLF.
     */
    private String reply_status_str  = "";
    private StringBuffer reply_headers = new StringBuffer(); /* complete header, separated by \r\n */
    /**
     * Ensures the status line and headers go out only once.
     */
    private boolean reply_header_sent = false;

    public void replyStatus(int code, String status) {
    	reply_status_code = code;
    	reply_status_str = status;
    }
    
    public void replyHeader(String key, String value) {
    	// Appends rather than replaces, so repeated keys produce repeated lines. Headers added
    	// after the first send are never written.
    	reply_headers.append(key + ": " + value + "\r\n");
    }
    
    private void replySendHeader() throws IOException {
    	if (reply_header_sent) {
    		return;
    	}

    	// For example, "HTTP/1.1 404 Not Found" followed by CRLF.
    	String status = getProtocol() + " " + reply_status_code + " " + reply_status_str + "\r\n";
    	
    	output.write(status.getBytes(charset));
    	output.write(reply_headers.toString().getBytes(charset));
    	// The empty line ends the header block, so body bytes follow it.
    	output.write("\r\n".getBytes(charset));
    	
    	reply_header_sent = true;
    }
    
    public void replyBody(byte[] contents) throws IOException {
    	replySendHeader();
    	
    	output.write(contents);
    }
    
    public void replyBody(byte[] contents, int len) throws IOException {
    	replySendHeader();
    	
    	// Writes only the first len bytes of contents.
    	output.write(contents, 0, len);
    }
    
    public void replyBody(String contents) throws IOException {
    	replyBody(contents.getBytes(charset));
    }
        
    /**
     * Sends the header block if no body call has done so. It neither flushes nor closes output.
     */
    public void replyFinish() throws IOException {
    	replySendHeader(); // in case no body was replied
    }
}
