/*
 * Escapes plain text for LaTeX and formats timestamps. writeTex walks the text one char at a time,
 * replacing TeX special characters and a fixed set of accented letters with TeX commands and
 * copying every other char unchanged. escapeTex runs it into a fresh buffer. toTex renders a
 * timestamp with a fixed pattern. Null input gives an empty result in both.
 */
package de.syrivik.util;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;

public class TexUtil {

	/**
	 * Seconds precision with a 24-hour clock; DateTimeFormatter is immutable, so one static
	 * instance serves all calls.
	 */
	private static final DateTimeFormatter datetimeFt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static final StringBuffer writeTex(StringBuffer sb, String txt) {
		// Null appends nothing and hands back the same buffer, so calls can be chained.
		if (txt == null)
			return sb;

		// Iterates UTF-16 chars, so a character outside the Basic Multilingual Plane arrives as
		// two surrogates and is copied unchanged by the default branch.
		for (char ch : txt.toCharArray()) {
			switch (ch) {
			// Replacements are braced so a following letter is not absorbed into the control word:
			// "\a" becomes "{\textbackslash}a", not "\textbackslasha".
			case '\\':
				sb.append("{\\textbackslash}");
				break;
			case '{':
				sb.append("{\\{}");
				break;
			case '}':
				sb.append("{\\}}");
				break;
			case '~':
				sb.append("{\\textasciitilde}");
				break;
			case '^':
				// The empty group plays the same role as the braces elsewhere, ending the control
				// word.
				sb.append("\\textasciicircum{}");
				break;
			case '#':
				sb.append("{\\#}");
				break;
			case '$':
				sb.append("{\\$}");
				break;
			case '%':
				sb.append("{\\%}");
				break;
			case '&':
				sb.append("{\\&}");
				break;

			case '"':
				// A straight double quote becomes two apostrophes, TeX's closing quote.
				sb.append("{''}");
				break;
			case '_':
				sb.append("\\_");
				break;
			case '\n':
				// A control space followed by \newline forces a line break in the output.
				sb.append("{\\ \\newline}");
				break;

			case '\u00df':
				sb.append("{\\ss}");
				break; // ß
			case '\u00c4':
				sb.append("{\\\"A}");
				break; // Ä
			case '\u00e4':
				sb.append("{\\\"a}");
				break; // ä
			case '\u00d6':
				sb.append("{\\\"O}");
				break; // Ö
			case '\u00f6':
				sb.append("{\\\"o}");
				break; // ö
			case '\u00dc':
				sb.append("{\\\"U}");
				break; // Ü
			case '\u00fc':
				sb.append("{\\\"u}");
				break; // ü
			case '\u00e1':
				sb.append("{\\'a}");
				break; // á
			case '\u00c6':
				sb.append("{\\AE}");
				break; // Æ
			case '\u00e6':
				sb.append("{\\ae}");
				break; // æ
			case '\u00f8':
				sb.append("{\\o}");
				break; // ø
			case '\u00c5':
				sb.append("{\\AA}");
				break; // Å
			case '\u00e5':
				sb.append("{\\r{a}}");
				break; // å

			case '\u0141':
				sb.append("{\\L}");
				break; // Ł
			case '\u0142':
				sb.append("{\\l}");
				break; // ł

			case '\u00d2':
				sb.append("{\\`O}");
				break; // Ò
			case '\u00f2':
				sb.append("{\\`{o}}");
				break; // ò

			case '\u00f3':
				sb.append("{\\'o}");
				break; // ó

			case '\u00d4':
				sb.append("{\\^{O}}");
				break; // Ô
			case '\u00f0':
				sb.append("{\\u{o}}");
				break; // ð

			case '\u00d5':
				sb.append("{\\~O}");
				break; // Õ
			case '\u00f5':
				sb.append("{\\~{o}}");
				break; // õ

			case '\u0150':
				sb.append("{\\H{O}}");
				break; // Ő
			case '\u0151':
				sb.append("{\\H{o}}");
				break; // ő

			case '\u00e7':
				sb.append("{\\c{c}}");
				break; // ç

			case '\u1ed8':
				sb.append("{\\d{O}}");
				break; // Ọ
			case '\u1ed9':
				sb.append("{\\d{o}}");
				break; // ọ

			case '\u1ee5':
				sb.append("{\\d{u}}");
				break; // ụ
			case '\u0105':
				sb.append("{\\k{a}}");
				break; // ą
			case '\u014d':
				sb.append("{\\={o}}");
				break; // ō

			case '\u022e':
				sb.append("{\\.{O}}");
				break; // Ȯ
			case '\u022f':
				sb.append("{\\.{o}}");
				break; // ȯ

			case '\u0153':
				sb.append("{\\oe}");
				break;
			case '\u0161':
				sb.append("{\\v{s}}");
				break;

			// Any char without a case, including plain ASCII letters and digits, is copied as is.
			default:
				sb.append(ch);
				break;
			}
		}
		return sb;
	}

	public static final String escapeTex(String txt) {
		// A fresh buffer means escapeTex(null) returns "".
		return writeTex(new StringBuffer(), txt).toString();
	}

	public static final String toTex(Timestamp ts) {
		if (ts == null)
			return "";

		// The Timestamp's local date and time fields are formatted, so fractions of a second are
		// dropped.
		return ts.toLocalDateTime().format(datetimeFt);
	}
}
