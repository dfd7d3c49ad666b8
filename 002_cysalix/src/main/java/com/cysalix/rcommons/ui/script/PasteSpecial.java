/*
 * Contract that the paste-special dialog queries for the selected elements: the element count and
 * the support flags decide which options are enabled, and joinWith builds the text to paste.
 */
package com.cysalix.rcommons.ui.script;

/**
 * Handles the selected variables and their paste options.
 */
public interface PasteSpecial {

	public static String JOIN_COMMA = ", ";
	public static String JOIN_PLUS = " + ";
	/**
	 * Holds a backslash followed by n, not a line break; the dialog turns it into a real newline
	 * before calling joinWith.
	 */
	public static String JOIN_NEWLINE = "\\n";
	
	public static String QUOTE_NONE = "";
	public static String QUOTE_DOUBLE = "\"";
	public static String QUOTE_SINGLE = "'";
	public static String QUOTE_BACKQUOTE = "`";
	
	public String joinWith(String joinWith, String quote, boolean useFullName);
	
	public String columnSelection();
	
	public int getElementCount();
	
	public boolean isFullObjectNameSupported();
	
	public boolean isColumnSelectionSupported();
}
