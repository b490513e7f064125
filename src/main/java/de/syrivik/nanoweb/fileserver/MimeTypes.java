package de.syrivik.nanoweb.fileserver;

/**** this is only a very first primitive approx. we need to improve a lot!!! */
public class MimeTypes {
	public static String getMimeType(String fn) {
		// A null name maps to the generic binary type.
		if (fn == null)
			return "application/octet-stream";
		
		// Lowercasing first lets ".HTML" or ".Gif" match the same as the lowercase forms.
		String fnl = fn.toLowerCase();

		if (fnl.endsWith(".htm") || fnl.endsWith(".html"))
			return "text/html";

		if (fnl.endsWith(".gif"))
			return "image/gif";

		if (fnl.endsWith(".jpg"))
			return "image/jpeg";

		if (fnl.endsWith(".css"))
			return "text/css";

		if (fnl.endsWith(".xml"))
			return "application/xml";

		if (fnl.endsWith(".js"))
			return "application/x-javascript";

		if (fnl.endsWith(".pdf"))
			return "application/pdf";

		// Any unmatched name, including one with no extension, is served as text/plain.
		return "text/plain";
	}
}
