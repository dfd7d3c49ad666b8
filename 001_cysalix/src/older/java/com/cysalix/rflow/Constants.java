/*
 * Holds fixed paths and strings, and converts between the platform file separator and the forward
 * slash that the program uses internally.
 */
package com.cysalix.rflow;

import java.io.File;

public class Constants {
	/**
	 * This is the working directory when the class loads, so every getPath result depends on where
	 * the program was started.
	 */
	public static final String PROGRAM_DIR = (new File("")).getAbsolutePath();
	public static final String PROGRAM_DIR_SLASH = replaceFileSeparator(PROGRAM_DIR )+ '/';
	public static final String FUNCTION_FILE = "function.xml";
	public static final String HELP_FILE = "htmlhelp.chm";
	public static final String RFLOW_ENV = ".RflowEnv";
	public static final char NEWLINE_CHAR = '\n';
	public static final String NEWLINE = "\n";
	public static final char FILE_SEPARATOR_CHAR = '/';
	public static final String FILE_SEPARATOR = "/";
	public static final String QUOTE = "\"";

	static public String getQuotedString(String s){
		// Each double quote gets a backslash in front of it, and then the whole string is wrapped
		// in quotes: a"b gives "a\"b".
		String quoted = s.replaceAll(QUOTE, "\\\\\"");
		return QUOTE + quoted + QUOTE;
	}

	static public String getPath(String relativePath){
		return PROGRAM_DIR_SLASH + relativePath;
	}
	
	static public String replaceFileSeparator(String s){
		return s.replace( File.separatorChar, FILE_SEPARATOR_CHAR );
	}
	
	static public String replaceRSep2SystemSep(String s){
		return s.replace( FILE_SEPARATOR_CHAR, File.separatorChar);
	}

}
