package de.syrivik.nanoweb.core;

/**
 * Command line options as POSIX getopt reads them: the option string lists the option letters, a
 * letter followed by ':' takes an argument, either attached ("-cconf") or as the next word.
 * Scanning stops at the first word that is not an option, or after "--". An unknown letter, or a
 * missing argument, gives '?'.
 */
public class SimpleGetopt {
	private String[] args;
	private String optstring;
	private int index = 0;
	private int pos = 0;
	private String optarg = null;

	public SimpleGetopt(String[] args, String optstring) {
		this.args = args;
		this.optstring = optstring;
	}

	public int nextopt() {
		optarg = null;
		if (pos == 0) {
			if (index >= args.length || !args[index].startsWith("-") || args[index].length() < 2)
				return -1;
			if (args[index].equals("--")) {
				index++;
				return -1;
			}
			pos = 1;
		}

		String word = args[index];
		char ch = word.charAt(pos++);
		int at = optstring.indexOf(ch);
		boolean end = pos >= word.length();

		if (at < 0 || ch == ':') {
			if (end) { index++; pos = 0; }
			return '?';
		}

		if (at + 1 < optstring.length() && optstring.charAt(at + 1) == ':') {
			if (!end) {
				optarg = word.substring(pos);
			} else if (index + 1 < args.length) {
				optarg = args[++index];
			} else {
				index++; pos = 0;
				return '?';
			}
			index++; pos = 0;
			return ch;
		}

		if (end) { index++; pos = 0; }
		return ch;
	}

	public String getOptarg() {
		return optarg;
	}
}
