package de.syrivik.nanoweb.core;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StrUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * yes/true/on/1 and no/false/off/0, in any case and with surrounding blanks; anything else,
	 * null included, throws.
	 */
	public static boolean parseBool(String s) throws ParseException {
		if (s == null)
			throw new ParseException("missing boolean value", 0);

		String v = s.trim().toLowerCase();
		if (v.equals("yes") || v.equals("true") || v.equals("on") || v.equals("1"))
			return true;
		if (v.equals("no") || v.equals("false") || v.equals("off") || v.equals("0"))
			return false;

		throw new ParseException("not a boolean value: \"" + s + "\"", 0);
	}

	/**
	 * Splits "a=1&b=x%20y" into its decoded pairs; a name without '=' gets an empty value. A null
	 * or empty string gives an empty set.
	 */
	public static Properties decodeURLParameters(String params, String encoding) throws UnsupportedEncodingException {
		Properties p = new Properties();
		if (isEmpty(params))
			return p;

		for (String pair : params.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq < 0)
				p.setProperty(URLDecoder.decode(pair, encoding), "");
			else
				p.setProperty(URLDecoder.decode(pair.substring(0, eq), encoding),
						URLDecoder.decode(pair.substring(eq + 1), encoding));
		}
		return p;
	}

	/**
	 * Appends one segment to a path: add_path(null, "a") is "/a", add_path("/a", "b") is "/a/b".
	 * An empty segment leaves the path as it is, or "/" for none.
	 */
	public static String add_path(String path, String segment) {
		if (isEmpty(path))
			path = "/";
		if (isEmpty(segment))
			return path;
		if (path.endsWith("/"))
			return path + segment;
		return path + "/" + segment;
	}

	/**
	 * The non-empty segments of a path: "/a//b/" gives { "a", "b" }, null gives none.
	 */
	public static String[] split_path(String path) {
		List<String> ret = new ArrayList<String>();
		if (path != null)
			for (String s : path.split("/"))
				if (!s.isEmpty())
					ret.add(s);
		return strListToArray(ret);
	}

	/**
	 * null as "", for text built from database columns.
	 */
	public static String fixstr(String s) {
		return s == null ? "" : s;
	}

	public static String[] strListToArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	public static String[] strToArray(String s) {
		return new String[] { s };
	}

	/**
	 * The address inside angle brackets, as in a Message-ID or an address header:
	 * "Ann &lt;ann@host&gt;" gives "ann@host". Without brackets the trimmed text; null stays null.
	 */
	public static String parseAddress(String s) {
		if (s == null)
			return null;

		int start = s.indexOf('<');
		int end = s.indexOf('>', start + 1);
		if (start >= 0 && end > start)
			return s.substring(start + 1, end).trim();

		return s.trim();
	}
}
