/*
 * Builds a LaTeX document in memory and compiles it with pdflatex into a PDF. The constructor
 * resolves the working directory, derives the .tex, .aux, .log and .pdf paths from render_name,
 * deletes old copies and opens the .tex writer. The def, append, writeTex, input and separator
 * methods only append to sb. render writes the buffer once, closes the writer and runs pdflatex in
 * that directory. After render the writer is closed, so later additions never reach the file.
 */
package de.syrivik.util;

import de.syrivik.nanoweb.core.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

public class TexRender {
	String render_path = null;
	String render_name = null;
	String fn_tex = null;
	String fn_aux = null;
	String fn_log = null;
	String fn_pdf = null;
	String search_path = null;
	/**
	 * Holds the whole document; nothing reaches disk until render.
	 */
	StringBuffer sb = new StringBuffer();
	PrintWriter writer;

	public TexRender(String render_path, String render_name, String search_path) throws FileNotFoundException,
			UnsupportedEncodingException {
		// Made absolute because it serves both as the base of every fn_ path and as the working
		// directory of pdflatex.
		this.render_path = new File(render_path).getAbsolutePath();
		this.render_name = render_name;
		this.search_path = search_path;

		fn_tex = this.render_path + "/" + render_name + ".tex";
		fn_aux = this.render_path + "/" + render_name + ".aux";
		fn_log = this.render_path + "/" + render_name + ".log";
		fn_pdf = this.render_path + "/" + render_name + ".pdf";

		// Must run before the writer opens, because cleanup deletes the .tex file and mkdirs
		// creates the directory that PrintWriter needs.
		cleanup_all();
		writer = new PrintWriter(fn_tex, "UTF-8");
	}

	/**
	 * Defines macro \name with escaped content, so def_Text("title", "50%") appends
	 * "\def\title{50{\%}}".
	 */
	public void def_Text(String name, String content) {
		if (content == null)
			content = "";

		sb.append("\\def\\");
		sb.append(name);
		sb.append("{");
		TexUtil.writeTex(sb, content);
		sb.append("}\n");
	}

	/**
	 * A null date yields an empty macro body; otherwise the body is the "yyyy-MM-dd HH:mm:ss" form
	 * from TexUtil.
	 */
	public void def_Date(String name, Timestamp date) {
		if (date == null)
			def_Raw(name, "");
		else
			def_Raw(name, TexUtil.toTex(date));
	}

	/**
	 * Content is inserted unescaped, so it must already be valid LaTeX; null gives an empty body.
	 */
	public void def_Raw(String name, String content) {
		if (content == null)
			content = "";

		sb.append("\\def\\");
		sb.append(name);
		sb.append("{");
		sb.append(content);
		sb.append("}\n");
	}

	public void append(String raw_latex) {
		sb.append(raw_latex);
	}

	public void writeTex(String text) {
		TexUtil.writeTex(sb, text);
	}

	public void writeTex(Timestamp date) {
		sb.append(TexUtil.toTex(date));
	}

	public void input(String template) {
		sb.append("\\input{");
		sb.append(template);
		sb.append("}\n");
	}

	/**
	 * Cell separator for tabular rows; lineSep ends the row with "\\".
	 */
	public void tabSep() {
		sb.append(" & ");
	}

	public void lineSep() {
		sb.append("\\\\\n");
	}

	public boolean render() throws IOException {
		writer.println(sb.toString());
		writer.close();

		// The env array replaces the whole child environment, so PATH is handed on: pdflatex finds
		// its own installation through it. The trailing ':' in TEXINPUTS keeps TeX's default
		// search path after search_path.
		Process process = Runtime.getRuntime().exec(new String[] { "pdflatex", "-interaction=nonstopmode", fn_tex }, new String[] { "TEXINPUTS=" + search_path + ":", "PATH=" + System.getenv("PATH") }, new File(render_path));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;

		// Drains stdout before waitFor, so pdflatex cannot block on a full pipe. In nonstopmode a
		// TeX error ends the run instead of waiting at a prompt.
		while ((line = out.readLine()) != null)
			Log.debug(logname, "TEX: " + line);

		try {
			Log.debug(logname, "calling waitFor()");
			int result = process.waitFor();
			Log.debug(logname, "result: " + result);
			// Only exit status 0 counts as success; the PDF is then at getPDFFileName.
			return result == 0;
		} catch (InterruptedException e) {
			Log.error(logname, "InterruptedException", e);
			// An interrupted wait is reported as a failed render.
			return false;
		}
	}

	public void cleanup() {
		// Recreates the directory if absent, then deletes every output of a previous run.
		new File(render_path).mkdirs();
		new File(fn_tex).delete();
		new File(fn_pdf).delete();
		new File(fn_log).delete();
		new File(fn_aux).delete();
	}

	public void cleanup_all() {
		cleanup();
		new File(fn_pdf).delete();
	}

	public String getPDFFileName() {
		return fn_pdf;
	}

	private final static String logname = "TexRender";
}
